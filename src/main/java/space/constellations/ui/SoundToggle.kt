/*
 * Returns a copy of Prefs with sound flipped; other fields stay unchanged.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object SoundToggle : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs = s.copy(sound = !s.sound)
}
