/*
 * Renders a clickable text item in a lazy list whose label follows the archived flag. Tapping it
 * only calls the toggle callback, so the caller must flip the flag and rebuild the item for the
 * label to change.
 */
package space.constellations.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/** Switch between the chat list and the archived list. */
internal class SkyArchiveToggle(
    private val showArchived: Boolean,
    private val archivedCount: Int,
    private val onToggleArchived: () -> Unit,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // With showArchived false and a count of 3, the label reads "archived (3)". The count
        // appears only in that state.
        Text(
            text = if (showArchived) "\u2190 back to chats" else "archived ($archivedCount)",
            style = Type.button.copy(color = textMid),
            modifier = Modifier
                .padding(horizontal = Space.lg, vertical = Space.sm)
                .clip(RoundedCornerShape(Radii.sm))
                .clickable(onClick = onToggleArchived)
                .heightIn(min = Dims.touch)
                .padding(Space.sm),
        )
    }
}
