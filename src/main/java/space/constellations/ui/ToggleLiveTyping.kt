/*
 * Prefs transform that returns a copy with liveTyping inverted and all other fields kept.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

object ToggleLiveTyping : (Prefs) -> Prefs { override fun invoke(s: Prefs): Prefs = s.copy(liveTyping = !s.liveTyping) }
