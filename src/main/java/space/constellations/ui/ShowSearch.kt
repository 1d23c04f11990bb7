/*
 * Callable that sets the showSearch flag on the shared Overlays.
 */
package space.constellations.ui

internal class ShowSearch(
    private val ov: Overlays,
) : (() -> Unit) {
    override fun invoke() { ov.showSearch = true }
}
