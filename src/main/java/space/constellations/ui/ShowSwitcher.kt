/*
 * Callable that sets the showSwitcher flag on the shared Overlays.
 */
package space.constellations.ui

internal class ShowSwitcher(
    private val ov: Overlays,
) : (() -> Unit) {
    override fun invoke() { ov.showSwitcher = true }
}
