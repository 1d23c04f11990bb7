/*
 * Flips the overlay flag that shows or hides archived rooms.
 */
package space.constellations.ui

class ArchivedToggle(private val ov: Overlays) : () -> Unit {
    override operator fun invoke() {
        ov.showArchived = !ov.showArchived
    }
}
