/*
 * Renders one search hit as a tappable row with a single metadata line above up to two lines of
 * message text, and cuts off overflow in both with an ellipsis. A tap anywhere in the row hands
 * the hit back through onOpen. The timestamp is formatted with the SimpleDateFormat the caller
 * passes in.
 */
package space.constellations.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import java.text.SimpleDateFormat
import java.util.Date
import space.constellations.mesh.MeshEngine

@Composable
internal fun SearchHitRow(
    h: MeshEngine.SearchHit,
    onOpen: (MeshEngine.SearchHit) -> Unit,
    format: SimpleDateFormat,
) {
    // The clip comes before clickable, so the press ripple follows the rounded corners. Padding
    // comes after it, so the padded edges still respond to taps.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Radii.sm))
            .clickable { onOpen(h) }
            .padding(horizontal = Space.xs, vertical = Space.xs),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is sender, node, " #channel" only when the channel name is non-empty, then the
        // formatted time. For example, fromName "x", nodeName "n1" and an empty channel give "x ·
        // n1 · <time>". The value of ts is read as epoch milliseconds.
        val meta = h.msg.fromName + " · " + h.nodeName + (if (h.channelName.isNotEmpty()) " #${h.channelName}" else "") + " · " + format.format(Date(h.msg.ts))
        Text(text = meta, style = Type.label.copy(color = textLo), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(text = h.msg.text, style = Type.body.copy(color = textHi), maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
