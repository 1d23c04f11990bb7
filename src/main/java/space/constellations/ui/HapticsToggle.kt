/*
 * Returns a copy of Prefs with haptics flipped; other fields stay unchanged.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object HapticsToggle : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs = s.copy(haptics = !s.haptics)
}
