/*
 * Holds one section name and, on invoke, stores it in the shared section state, which
 * ClearSectionAction resets to null.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class SelectSectionAction(
    private val sec: String,
    private val sectionState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        sectionState.value = sec
    }
}
