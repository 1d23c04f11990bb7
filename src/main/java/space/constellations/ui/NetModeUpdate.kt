/*
 * Maps a selected index to a network mode in a copy of the prefs.
 */
package space.constellations.ui

import space.constellations.mesh.NetMode
import space.constellations.mesh.Prefs

class NetModeUpdate(
    private val index: Int
) : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs {
        return s.copy(
            net = if (index == 1) {
                NetMode.ONLINE
            } else {
                NetMode.LOCAL
            }
        )
    }
}
