/*
 * Click handler that simply forwards to the onLocal callback.
 */
package space.constellations.ui

internal class RelayNoticeLocalAction(
    private val onLocal: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onLocal()
    }
}
