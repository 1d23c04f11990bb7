/*
 * Renders a bordered pill as a lazy list item that names the node to return to and calls the
 * return callback when tapped. It keeps no state of its own.
 */
package space.constellations.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import space.constellations.mesh.Node

/**
 * Top-of-feed pill that leads back to [returnTo].
 */
internal class SkyBackButton(
    private val returnTo: Node,
    private val onReturn: () -> Unit,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The outer padding sits outside the clip, border and click area, so the spacing is not
        // tappable. The pill is at least 40 dp tall, and the inner padding keeps the text clear of
        // the border.
        Text(
            text = "\u21A9 back to ${returnTo.name}",
            style = Type.button.copy(color = accent),
            modifier = Modifier
                .padding(horizontal = Space.lg, vertical = Space.xs)
                .clip(RoundedCornerShape(Radii.pill))
                .border(1.dp, color = accentDim, shape = RoundedCornerShape(Radii.pill))
                .clickable(onClick = onReturn)
                .heightIn(min = 40.dp)
                .padding(horizontal = Space.md, vertical = Space.sm)
                .wrapContentHeight(),
        )
    }
}
