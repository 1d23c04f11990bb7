/*
 * Prefs transform that returns a copy with enterSends inverted and all other fields kept.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

object ToggleEnterSendsPrefs : (Prefs) -> Prefs { override fun invoke(s: Prefs): Prefs = s.copy(enterSends = !s.enterSends) }
