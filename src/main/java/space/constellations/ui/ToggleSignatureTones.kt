/*
 * Prefs transform that returns a copy with signatureTones inverted and all other fields kept.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

object ToggleSignatureTones : (Prefs) -> Prefs { override fun invoke(s: Prefs): Prefs = s.copy(signatureTones = !s.signatureTones) }
