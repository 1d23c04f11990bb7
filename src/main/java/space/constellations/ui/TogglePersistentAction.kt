/*
 * Flips the new-node dialog's persistent flag by reading its current value and writing back the
 * negation.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

private class TogglePersistentAction(private val persistentState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setNewNodeDialogPersistent(persistentState, !newNodeDialogPersistent(persistentState))
}
