package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Hue picker row: a horizontally scrolling strip of circular swatches, one
// per preset hue, where the selected swatch gets a thicker border and the
// empty preset shows an "id" label.
@Composable
private fun HueRow(current: Float?, onPick: (Float?) -> Unit) {
    // The leading null is a no-hue choice and reaches onPick as null.
    val presets: List<Float?> = listOf(null, 205f, 150f, 45f, 280f, 340f, 15f)
    Row(
        Modifier.fillMaxWidth().padding(top = Space.xs)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Selection uses exact Float equality, so a current hue not in presets highlights no
        // swatch. A null current selects the first swatch.
        presets.forEach { h ->
            val sel = current == h
            // Clip comes before background and clickable, so the fill and the touch ripple both
            // stay inside the circle. Color.hsv needs a hue in 0..360, and every preset is in
            // range.
            val swatch = Modifier.size(30.dp).clip(CircleShape).background(when {
                h == null -> bg3
                else -> Color.hsv(h, 0.55f, 0.9f)
            }).border(if (sel) 2.dp else 1.dp, if (sel) accent else borderSubtle, CircleShape)
                .clickable { onPick(h) }
            Box(swatch, contentAlignment = Alignment.Center) {
                if (h == null) Text("id", style = Type.label.copy(color = textLo))
            }
        }
    }
}
