package space.constellations.ui

import space.constellations.mesh.Prefs

/**
 * Empties the pinned rooms; every other Prefs field keeps its value in the copy.
 */
internal object EmptyPrefsSetTransform : (Prefs) -> Prefs {
    override fun invoke(p: Prefs): Prefs = p.copy(pinnedRooms = emptySet())
}
