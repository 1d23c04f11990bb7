/*
 * Callable that sets the showPeople flag on the shared Overlays.
 */
package space.constellations.ui

internal class ShowPeople(private val ov: Overlays) : () -> Unit {
    override fun invoke() { ov.showPeople = true }
}
