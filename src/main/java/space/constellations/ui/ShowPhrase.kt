/*
 * Callable that sets the showPhrase flag on the shared Overlays.
 */
package space.constellations.ui

internal class ShowPhrase(
    private val ov: Overlays,
) : (() -> Unit) {
    override fun invoke() { ov.showPhrase = true }
}
