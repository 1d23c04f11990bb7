/*
 * Prefs transform for Settings.update, returning a copy with listPublicly flipped.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object TogglePublicListing : (Prefs) -> Prefs {
    override fun invoke(p: Prefs) = p.copy(listPublicly = !p.listPublicly)
}
