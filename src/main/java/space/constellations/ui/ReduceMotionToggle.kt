/*
 * Returns a copy of Prefs with reduceMotion flipped; other fields stay unchanged.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object ReduceMotionToggle : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs = s.copy(reduceMotion = !s.reduceMotion)
}
