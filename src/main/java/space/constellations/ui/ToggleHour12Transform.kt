/*
 * Returns a copy of Prefs with hour12 negated; applying it twice restores the original value.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object ToggleHour12Transform : (Prefs) -> Prefs {
    override fun invoke(p: Prefs): Prefs = p.copy(hour12 = !p.hour12)
}
