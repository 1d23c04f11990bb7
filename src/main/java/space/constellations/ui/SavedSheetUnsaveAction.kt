/*
 * Unsave handler that removes the message by id through onUnsave and then bumps a version counter.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.ChatMessage

internal class SavedSheetUnsaveAction(
    private val onUnsave: (String) -> Unit,
    private val message: ChatMessage,
    private val versionState: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        onUnsave(message.id)
        // This runs after onUnsave, and the changed state value lets readers of versionState
        // recompose; for example, 3 becomes 4.
        setSavedSheetVersion(versionState, savedSheetVersion(versionState) + 1)
    }
}
