/*
 * Submits the new-node dialog from a keyboard action handler, making the same create call as the
 * button action; the keyboard scope is ignored.
 */
package space.constellations.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

private class CreateNodeKeyAction(
    private val onCreate: (String, Boolean) -> Unit,
    private val textState: MutableState<String>,
    private val persistentState: MutableState<Boolean>,
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) = onCreate(newNodeDialogText(textState), newNodeDialogPersistent(persistentState))
}
