/*
 * Returns a copy of Prefs with speakerDefault flipped; other fields stay unchanged.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal object SpeakerDefaultToggle : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs = s.copy(speakerDefault = !s.speakerDefault)
}
