package space.constellations.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// Thin translucent horizontal lines every few pixels across the whole canvas.
internal val DrawScanlines: DrawScope.() -> Unit = {
    val step = 3f
    var y = 0f
    while (y < size.height) {
        // Each 1px line is followed by two clear pixels; a 9px-tall canvas gets lines at 0, 3 and
        // 6, and a zero-height canvas gets none.
        drawLine(
            color = Color.Black.copy(alpha = 0.22f),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1f,
        )
        y += step
    }
}
