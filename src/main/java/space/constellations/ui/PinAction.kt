/*
 * Adapts the pin callback into a no-argument function that forwards each call.
 */
package space.constellations.ui

internal class PinAction(
    private val onPin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onPin()
    }
}
