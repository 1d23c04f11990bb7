/*
 * Returns a setter that writes each new query string into the given state.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal fun SearchQuerySetter(q: MutableState<String>): (String) -> Unit = { q.value = it }
