/*
 * Returns a copy of Prefs with compact negated; applying it twice restores the original value.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object ToggleCompactTransform : (Prefs) -> Prefs {
    override fun invoke(p: Prefs): Prefs = p.copy(compact = !p.compact)
}
