/*
 * Returns a copy of Prefs with nightGround negated; applying it twice restores the original value.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object ToggleNightGroundTransform : (Prefs) -> Prefs {
    override fun invoke(p: Prefs): Prefs = p.copy(nightGround = !p.nightGround)
}
