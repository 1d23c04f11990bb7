package space.constellations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.constellations.ui.Radii
import space.constellations.ui.Space
import space.constellations.ui.Type
import space.constellations.ui.accent
import space.constellations.ui.accentDim
import space.constellations.ui.bg0
import space.constellations.ui.textFaint
import space.constellations.ui.textHi
import space.constellations.ui.textLo
import space.constellations.ui.warn

/** Runs once when a composable enters, without restarting on recomposition. */
@Composable
internal fun LaunchOnce(block: () -> Unit) = LaunchedEffect(Unit) { block() }

/** Full-screen crash report from the previous run, with copy and continue actions. */
@Composable
internal fun CrashScreen(text: String, onCopy: () -> Unit, onDismiss: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(20.dp),
    ) {
        Text(
            "constellations crashed",
            color = Color(0xFFF2687E),
            fontSize = 16.sp,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            "this is the report from the previous run — copy it and send it over",
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            color = Color(0xFFB2BCC8),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        // weight(1f) gives the report all the height left after the header and buttons, so a long
        // trace scrolls inside this box while copy and continue stay on screen. The padding comes
        // after verticalScroll, so it is part of the scrolled content rather than a fixed inset.
        Box(
            Modifier.weight(1f).fillMaxSize()
                .background(Color(0xFF161B26))
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text,
                color = Color(0xFFECEFF4),
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // This row sits outside the scrolling box, so it is always visible whatever the report
        // length.
        Row(Modifier.padding(top = 16.dp)) {
            Text(
                "[ copy ]",
                modifier = Modifier.clickable(onClick = onCopy).padding(end = 24.dp),
                color = Color(0xFFB9D2EA),
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                "[ continue ]",
                modifier = Modifier.clickable(onClick = onDismiss),
                color = Color(0xFFB9D2EA),
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * The permission gate: explains what each permission is for. When [blocked],
 * it points to app settings instead of offering the grant button.
 */
@Composable
internal fun PermissionGate(blocked: Boolean, onGrant: () -> Unit, onOpenSettings: () -> Unit) {
    // The inset paddings come before verticalScroll, so the scrolled content is kept clear of the
    // status and navigation bars. Scrolling lets the button be reached on short screens or with
    // large font scaling.
    Column(
        Modifier.fillMaxSize()
            .background(bg0)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.xl, vertical = Space.xl),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("✦", color = accent, fontSize = 34.sp)
        Spacer(Modifier.height(Space.lg))
        Text("Asterism", style = Type.display.copy(fontSize = 26.sp))
        Text(
            "chat without an account. groups, direct messages, voice — and it keeps working when there's no internet, by talking to phones nearby.",
            style = Type.metaProse.copy(color = textLo),
            modifier = Modifier.padding(top = Space.xs),
        )

        Spacer(Modifier.height(Space.xl))
        Text(
            "these are only needed for the offline part — you can skip them and still chat normally.",
            style = Type.metaProse.copy(color = textFaint),
            modifier = Modifier.padding(bottom = Space.lg),
        )

        PermissionReason("◉", "Nearby devices", "so this phone can see the others in the room, and they can see it.")
        PermissionReason("◎", "Bluetooth", "the radio that carries messages when there's no internet at all.")
        PermissionReason("⌖", "Location", "Android classes a Bluetooth scan as location, so it asks. Constellations never reads where you are and never sends it anywhere.")
        PermissionReason("◔", "Notifications", "so you hear a message arrive when the app isn't open.")

        Spacer(Modifier.height(Space.xl))
        // Only one action is shown at a time. While blocked, the grant button is replaced by the
        // settings link.
        if (blocked) {
            Text("Android won't ask again", style = Type.body.copy(color = warn))
            Text(
                "these were declined twice, so the prompt is switched off. Turn them on under Permissions in app settings, then come back.",
                style = Type.metaProse.copy(color = textLo),
                modifier = Modifier.padding(top = Space.xxs),
            )
            Spacer(Modifier.height(Space.md))
            // clip comes before background and clickable, so both the fill and the touch ripple
            // take the rounded shape. The padding comes after clickable, so the whole padded area
            // is the touch target.
            Text(
                "open app settings",
                style = Type.button.copy(color = bg0),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radii.sm))
                    .background(accent)
                    .clickable(onClick = onOpenSettings)
                    .padding(vertical = Space.md),
            )
        } else {
            Text(
                "continue",
                style = Type.button.copy(color = bg0),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radii.sm))
                    .background(accent)
                    .clickable(onClick = onGrant)
                    .padding(vertical = Space.md),
            )
        }
    }
}

@Composable
private fun PermissionReason(glyph: String, title: String, why: String) {
    Row(Modifier.fillMaxWidth().padding(bottom = Space.lg)) {
        // A fixed width keeps the titles aligned across rows even though the glyphs differ in
        // width.
        Text(glyph, style = Type.body.copy(color = accentDim), modifier = Modifier.width(28.dp))
        // weight(1f) limits the text to the width left after the glyph, so a long reason wraps
        // instead of pushing past the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = Type.body.copy(color = textHi))
            Text(why, style = Type.metaProse.copy(color = textLo))
        }
    }
}
