/*
 * Copies the diagnostics to the clipboard, one "key: value" line per pair; for example, (a, 1) and
 * (b, 2) become "a: 1\nb: 2", with no trailing newline.
 */
package space.constellations.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class CopyDiagnosticsAction(
    private val clip: ClipboardManager,
    private val diag: List<Pair<String, String>>
) : () -> Unit {
    override fun invoke() {
        clip.setText(AnnotatedString(diag.joinToString("\n", transform = DiagnosticLineFormatter)))
    }
}
