/*
 * Keyboard action that saves both profile fields and then closes the sheet. It reads the name and
 * status states and hands each value to its own save callback.
 */
package space.constellations.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

internal class ProfileSheetSaveAllAction(
    private val onSaveName: (String) -> Unit,
    private val onSaveStatus: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val nameState: MutableState<String>,
    private val statusState: MutableState<String>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        onSaveName(profileSheetName(nameState))
        onSaveStatus(profileSheetStatus(statusState))
        // Runs after both saves, so the sheet closes only once both values are handed off.
        onDismiss()
    }
}
