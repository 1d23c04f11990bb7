/*
 * Returns a copy of the prefs with secureScreen flipped.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

object SecureScreenUpdate : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs {
        return s.copy(secureScreen = !s.secureScreen)
    }
}
