/*
 * Mirrors typed text into state and stores up to eight space-separated tags.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

import space.constellations.mesh.Settings

/**
 * Input "a  b" yields tags [a, b]; blank input writes nothing, so the stored tags stay.
 */
class TagsTextChange(private val txt: MutableState<String>) : (String) -> Unit { override fun invoke(v: String) { TagsRowState.setTextState(txt, v); val tags = v.split(" ").map { it.trim() }.filter { it.isNotEmpty() }.take(8); if (tags.isNotEmpty()) Settings.update(SetTagsPrefs(tags)) } }
