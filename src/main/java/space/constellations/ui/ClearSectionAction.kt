/*
 * Sets the shared section state to null, the value that SelectSectionAction replaces with a
 * section name.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class ClearSectionAction(private val sectionState: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        sectionState.value = null
    }
}
