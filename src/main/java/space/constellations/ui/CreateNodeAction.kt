/*
 * Wraps the create callback as a no-argument action for the new-node dialog.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

private class CreateNodeAction(
    private val onCreate: (String, Boolean) -> Unit,
    private val textState: MutableState<String>,
    private val persistentState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reads the text and persistent flag from the two states each time it is invoked, so it
     * submits current input, not values from construction.
     */
    override fun invoke() = onCreate(newNodeDialogText(textState), newNodeDialogPersistent(persistentState))
}
