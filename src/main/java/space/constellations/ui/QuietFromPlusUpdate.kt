/*
 * Steps quietFrom forward 60 minutes modulo 1440, so 1380 wraps to 0.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

object QuietFromPlusUpdate : (Prefs) -> Prefs {
    override fun invoke(it: Prefs): Prefs {
        return it.copy(quietFrom = (it.quietFrom + 60) % (24 * 60))
    }
}
