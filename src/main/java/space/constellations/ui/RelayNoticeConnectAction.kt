/*
 * Click handler that simply forwards to the onConnect callback.
 */
package space.constellations.ui

internal class RelayNoticeConnectAction(
    private val onConnect: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onConnect()
    }
}
