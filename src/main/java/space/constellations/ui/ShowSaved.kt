/*
 * Callable that sets the showSaved flag on the shared Overlays.
 */
package space.constellations.ui

internal class ShowSaved(
    private val ov: Overlays,
) : (() -> Unit) {
    override fun invoke() { ov.showSaved = true }
}
