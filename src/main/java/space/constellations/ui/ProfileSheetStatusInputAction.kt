/*
 * Stores each edit of the status field, keeping at most 40 characters, so a 50-character paste
 * keeps its first 40.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class ProfileSheetStatusInputAction(
    private val statusState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setProfileSheetStatus(statusState, value.take(40))
    }
}
