package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun PillSwitch(on: Boolean, tint: Color) {
    // The knob's side follows on only through contentAlignment.
    Box(
        Modifier.size(width = 34.dp, height = 20.dp)
            .clip(RoundedCornerShape(Radii.pill))
            .background(if (on) tint.copy(alpha = 0.22f) else bg3)
            .border(1.dp, if (on) tint else borderStrong, RoundedCornerShape(Radii.pill)),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // Padding 2dp plus size 16dp makes a 20dp knob, exactly the track height, so it slides
        // through the 14dp left in the 34dp width.
        Box(
            Modifier.padding(2.dp).size(16.dp)
                .clip(CircleShape).background(if (on) tint else textLo),
        )
    }
}
