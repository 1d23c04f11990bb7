/*
 * Restore button handler that passes the entered phrase to onRestore. On a true result it marks
 * the restore as done; on a false result it sets an error message.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class RestoreIdentityRestoreAction(
    private val onRestore: (String) -> Boolean,
    private val textState: MutableState<String>,
    private val doneState: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // On failure the done flag is left as it was.
        if (onRestore(restoreIdentityText(textState))) {
            setRestoreIdentityDone(doneState, true)
        } else {
            setRestoreIdentityError(errorState, "that's not a valid 24-word phrase")
        }
    }
}
