/*
 * Draws one lazy-list row of up to three square photo tiles from a precomputed list of message
 * groups. The invoke call reads the group at the row index and gives each message an equal-width,
 * clipped, clickable tile that passes it to onOpenImage. Short rows are padded with spacers so
 * tiles keep one width.
 */
package space.constellations.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale

import space.constellations.mesh.ChatMessage

/** Renders one 3-column row of photo thumbnails inside a lazy list. */
class MediaRowItem(
    private val items: List<List<ChatMessage>>,
    private val onOpenImage: (ChatMessage) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(bottom = Space.xs),
            horizontalArrangement = Arrangement.spacedBy(Space.xs),
        ) {
            row.forEach { m ->
                Box(
                    modifier = Modifier.weight(1f).aspectRatio(1f)
                        .clip(RoundedCornerShape(Radii.sm))
                        .background(bg2)
                        .clickable(onClick = { onOpenImage(m) }),
                ) {
                    // imagePath is asserted non-null, so each message in a group must carry one;
                    // remember keys on the path, rebuilding the thumbnail only when it changes,
                    // and a null thumbnail leaves just the background.
                    val thumb = remember(m.imagePath) { thumbnail(m.imagePath!!) }
                    if (thumb != null) Image(
                        bitmap = thumb, contentDescription = "photo from ${m.fromName}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // Pads to three equal weights, e.g. a two-message row adds one spacer; a count above
            // three gives a negative repeat, which adds none.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
