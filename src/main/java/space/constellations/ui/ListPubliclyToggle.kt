/*
 * Returns a copy of Prefs with listPublicly flipped; other fields stay unchanged.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object ListPubliclyToggle : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs = s.copy(listPublicly = !s.listPublicly)
}
