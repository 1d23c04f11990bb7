/*
 * Returns a copy of Prefs with skyFollows negated; applying it twice restores the original value.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object ToggleSkyFollowsTransform : (Prefs) -> Prefs {
    override fun invoke(p: Prefs): Prefs = p.copy(skyFollows = !p.skyFollows)
}
