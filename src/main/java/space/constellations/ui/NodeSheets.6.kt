package space.constellations.ui

import android.content.Intent
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Invite sheet: shows the invite link as text and QR code, with copy, share and done actions.
@Composable
fun InviteDialog(name: String, nodeId: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    // Keyed on nodeId, so the link, and the QR code keyed on it, is rebuilt only when the node
    // changes, not on every recomposition.
    val url = remember(nodeId) { inviteShareUrl(nodeId) }
    // QR background is the theme background forced to full opacity
    val qr = remember(url) { qrImage(url, sizePx = 640, backgroundArgb = bg0.toArgb() or 0xff000000.toInt()) }
    BottomSheet(onDismiss) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("invite to “$name”", style = Type.display.copy(fontSize = 18.sp))
            Spacer(Modifier.height(Space.xs))
            Text(
                "scan with a camera, or share the link",
                style = Type.metaProse.copy(color = textLo),
            )
            Spacer(Modifier.height(Space.lg))
            // When qrImage returns null, the QR code is left out and the sheet still shows the
            // link with copy and share.
            qr?.let {
                // The white background and padding inside the clip leave a light margin around the
                // modules, whatever the theme background.
                Image(
                    bitmap = it,
                    contentDescription = "invite QR code",
                    modifier = Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(Radii.sm))
                        .background(Color.White)
                        .padding(Space.sm),
                    filterQuality = FilterQuality.None,  // crisp module edges
                )
            }
            Spacer(Modifier.height(Space.md))
            // The link is cut to two lines only on screen; copy and share both send the whole
            // link.
            Text(
                text = url,
                modifier = Modifier
                    .clip(RoundedCornerShape(Radii.sm))
                    .background(bg3)
                    .padding(Space.sm),
                style = Type.meta.copy(color = textMid),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(Space.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.CenterVertically) {
                // Copying puts the link on the clipboard with no confirmation shown.
                Text(
                    "⧉ copy",
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.sm))
                        .border(1.dp, borderStrong, RoundedCornerShape(Radii.sm))
                        .clickable(onClick = { clip.setText(AnnotatedString(url)) })
                        .padding(horizontal = Space.md, vertical = Space.sm),
                    style = Type.button.copy(color = textHi),
                )
                Text(
                    "↗ share",
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.sm))
                        .border(1.dp, accentDim, RoundedCornerShape(Radii.sm))
                        .clickable(onClick = {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                // A plain-text type lets the chooser offer any app that accepts
                                // text.
                                type = "text/plain"
                                // The name becomes the subject for apps that use one, such as
                                // mail.
                                putExtra(Intent.EXTRA_SUBJECT, name)
                                // The text extra carries the link built from nodeId at the moment
                                // share is tapped.
                                putExtra(Intent.EXTRA_TEXT, inviteShareUrl(nodeId))
                            }
                            ctx.startActivity(Intent.createChooser(send, null))
                        })
                        .padding(horizontal = Space.md, vertical = Space.sm),
                    style = Type.button.copy(color = accent),
                )
                Spacer(Modifier.weight(1f))
                SheetButton("done", onDismiss)
            }
        }
    }
}
