/*
 * Copies Prefs with palette set to the list entry at the stored index; the list is read only when
 * the transform runs.
 */
package space.constellations.ui

import space.constellations.mesh.Phos
import space.constellations.mesh.Prefs

internal class SetPhosPrefsTransform(private val ps: List<Phos>, private val index: Int) : (Prefs) -> Prefs {
    override fun invoke(p: Prefs): Prefs = p.copy(palette = ps[index])
}
