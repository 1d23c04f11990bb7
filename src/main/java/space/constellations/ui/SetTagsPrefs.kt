/*
 * Prefs transform that replaces personalityTags with the held list and keeps every other field.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

class SetTagsPrefs(private val list: List<String>) : (Prefs) -> Prefs { override fun invoke(it: Prefs): Prefs = it.copy(personalityTags = list) }
