/*
 * Steps quietTo back 60 minutes; adding 1440 first wraps 30 to 1410.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

object QuietToMinusUpdate : (Prefs) -> Prefs {
    override fun invoke(it: Prefs): Prefs {
        return it.copy(quietTo = ((it.quietTo - 60) + 24 * 60) % (24 * 60))
    }
}
