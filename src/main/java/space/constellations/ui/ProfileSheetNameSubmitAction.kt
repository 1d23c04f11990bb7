/*
 * Keyboard submit handler that reads the name currently held in the shared state and passes it to
 * onSaveName. The keyboard scope is ignored.
 */
package space.constellations.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState

internal class ProfileSheetNameSubmitAction(
    private val onSaveName: (String) -> Unit,
    private val nameState: MutableState<String>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        onSaveName(profileSheetName(nameState))
    }
}
