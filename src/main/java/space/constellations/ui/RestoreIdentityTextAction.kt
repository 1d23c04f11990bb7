/*
 * Text-change handler that stores the new restore text and clears any earlier error, so a failure
 * message disappears once the user edits.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class RestoreIdentityTextAction(
    private val textState: MutableState<String>,
    private val errorState: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setRestoreIdentityText(textState, value)
        setRestoreIdentityError(errorState, null)
    }
}
