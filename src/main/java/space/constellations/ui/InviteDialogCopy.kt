package space.constellations.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Copies the invite link for a Constellation to the clipboard. */
internal class InviteDialogCopy(
    /** The clipboard manager used to place the link. */
    private val clip: ClipboardManager,
    /** The invite URL to copy. */
    private val url: String
) : () -> Unit {
    override fun invoke() {
        // Wraps url in AnnotatedString because ClipboardManager.setText takes that type, not a
        // plain String.
        clip.setText(AnnotatedString(url))
    }
}
