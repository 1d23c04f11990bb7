/*
 * Returns a copy of Prefs with lowPower flipped; other fields stay unchanged.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object LowPowerToggle : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs = s.copy(lowPower = !s.lowPower)
}
