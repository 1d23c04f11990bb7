/*
 * Copies the prefs with dmPolicy set to ps[index]; an index outside ps throws
 * IndexOutOfBoundsException.
 */
package space.constellations.ui

import space.constellations.mesh.DmPolicy
import space.constellations.mesh.Prefs

class DmPolicyUpdate(
    private val ps: List<DmPolicy>,
    private val index: Int
) : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs {
        return s.copy(dmPolicy = ps[index])
    }
}
