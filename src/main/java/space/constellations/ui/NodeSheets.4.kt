package space.constellations.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Small bordered, clickable text action; the border turns red when tinted with the danger colour.
@Composable
private fun MiniAction(
    label: String,
    tint: Color = textMid,
    onClick: () -> Unit,
) {
    // Only the colour is overridden; the rest of the meta style is kept.
    val style = Type.meta.copy(color = tint)
    // Order matters: clip precedes clickable so the ripple keeps the rounded shape, and padding
    // follows clickable so the padded area responds to taps. wrapContentHeight centres the text
    // within the minimum touch height.
    Text(
        label,
        modifier = Modifier
            .defaultMinSize(minHeight = Dims.touch)
            .clip(RoundedCornerShape(Radii.sm))
            .border(
                1.dp,
                if (tint == danger) danger.copy(alpha = 0.5f) else borderSubtle,
                RoundedCornerShape(Radii.sm)
            )
            .clickable { onClick() }
            .padding(horizontal = Space.sm, vertical = Space.xxs)
            .wrapContentHeight(),
        style = style,
    )
}
