/*
 * Stores each received string in the shared filter state; the class is private, so it is usable
 * only in this file.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

private class FilterChangeAction(private val filterState: MutableState<String>) : (String) -> Unit {
    override fun invoke(f: String) {
        filterState.value = f
    }
}
