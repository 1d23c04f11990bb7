/*
 * Callable that sets the showCfg flag on the shared Overlays.
 */
package space.constellations.ui

internal class ShowCfg(
    private val ov: Overlays,
) : (() -> Unit) {
    override fun invoke() { ov.showCfg = true }
}
