/*
 * Builds a DmPolicyUpdate from the list and the selected index, then hands it to Settings.update.
 */
package space.constellations.ui

import space.constellations.mesh.DmPolicy
import space.constellations.mesh.Settings

class DmPolicySelect(
    private val ps: List<DmPolicy>
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        Settings.update(
            DmPolicyUpdate(ps, it)
        )
    }
}
