/*
 * Copy button handler that puts the recovery phrase on the clipboard as annotated text with no
 * styling.
 */
package space.constellations.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class RecoveryPhraseCopyAction(
    private val clip: ClipboardManager,
    private val phrase: String
) : () -> Unit {
    override fun invoke() {
        clip.setText(AnnotatedString(phrase))
    }
}
