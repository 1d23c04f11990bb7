package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

// Bordered dialog with a title, a body, and a cancel and a confirm action.
@Composable
private fun ConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press and outside taps also call onDismiss, so they count as cancel.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.md))
                .background(bg1)
                .border(1.dp, borderStrong, RoundedCornerShape(Radii.md))
                .padding(Space.lg),
        ) {
            Text(title, style = Type.header)
            Spacer(Modifier.height(Space.sm))
            Text(body, style = Type.metaProse)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = Space.lg),
                horizontalArrangement = Arrangement.End,
            ) {
                // The end padding comes after clickable, so the gap before confirm still triggers
                // cancel.
                Text(
                    "cancel",
                    style = Type.button.copy(color = textMid),
                    modifier = Modifier
                        .clickable { onDismiss() }
                        .padding(end = Space.lg),
                )
                // Clipping before clickable keeps the ripple inside the rounded border, and
                // padding after clickable puts the whole padded box in the touch target.
                // Confirming never calls onDismiss, so the caller must stop showing the dialog.
                Text(
                    confirm,
                    style = Type.button.copy(color = danger),
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.sm))
                        .border(1.dp, danger, RoundedCornerShape(Radii.sm))
                        .clickable { onConfirm() }
                        .padding(horizontal = Space.md, vertical = Space.sm),
                )
            }
        }
    }
}
