/*
 * Sets showPeople on the overlays; this class never clears it.
 */
package space.constellations.ui

class PeopleOpener(private val ov: Overlays) : () -> Unit {
    override operator fun invoke() {
        ov.showPeople = true
    }
}
