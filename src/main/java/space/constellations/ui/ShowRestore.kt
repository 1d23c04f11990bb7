/*
 * Callable that sets the showRestore flag on the shared Overlays.
 */
package space.constellations.ui

internal class ShowRestore(
    private val ov: Overlays,
) : (() -> Unit) {
    override fun invoke() { ov.showRestore = true }
}
