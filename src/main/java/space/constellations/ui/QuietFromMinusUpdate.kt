/*
 * Steps quietFrom back 60 minutes; adding 1440 before % wraps 0 to 1380 rather than -60.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

object QuietFromMinusUpdate : (Prefs) -> Prefs {
    override fun invoke(it: Prefs): Prefs {
        return it.copy(quietFrom = ((it.quietFrom - 60) + 24 * 60) % (24 * 60))
    }
}
