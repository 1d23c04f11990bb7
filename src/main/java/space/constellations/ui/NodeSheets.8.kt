package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import space.constellations.mesh.Settings

// ── create a node ───────────────────────────────────────────────

@Composable
fun NewNodeDialog(onDismiss: () -> Unit, onCreate: (String, Boolean) -> Unit) {
    // Dialog-local state. It starts empty and unanchored each time the dialog enters composition.
    var name by remember { mutableStateOf("") }
    var anchored by remember { mutableStateOf(false) }
    BottomSheet(onDismiss) {
        Text("new constellation", style = Type.header)
        Row(
            Modifier.fillMaxWidth().padding(top = Space.md)
                .clip(RoundedCornerShape(Radii.md))
                .background(bg3)
                .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md))
                .padding(horizontal = Space.md, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The placeholder and the field share this Box, so the hint draws under the text
            // field's position until the first character is typed.
            Box(Modifier.weight(1f)) {
                // placeholder while the field is empty
                if (name.isEmpty()) {
                    Text("name it", style = Type.body.copy(color = textLo), maxLines = 1)
                }
                // Both the keyboard Done action and the create button call onCreate with the
                // trimmed name. Neither blocks a blank name, so onCreate may receive an empty
                // string.
                BasicTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Type.body,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onCreate(name.trim(), anchored) }),
                    singleLine = true,
                    cursorBrush = SolidColor(accent),
                )
            }
        }
        // The whole row, not just the switch, toggles anchored.
        Row(
            Modifier.fillMaxWidth().padding(top = Space.md).clickable { anchored = !anchored },
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("⚓ anchored", style = Type.channel.copy(color = if (anchored) warn else textMid))
                Text("kept on the relay — outlives its host", style = Type.metaProse)
            }
            PillSwitch(anchored, warn)
        }
        // ◈ listed — whether this node shows in the worldwide directory.
        val listed = Settings.flow.collectAsState().value.listPublicly
        // The click reads Settings.flow.value at click time rather than the collected listed
        // value, so the flip is based on the current setting.
        Row(
            Modifier.fillMaxWidth().padding(top = Space.md)
                .clickable { Settings.setListPublicly(!Settings.flow.value.listPublicly) },
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("◈ listed", style = Type.channel.copy(color = if (listed) accent else textMid))
                Text("shows in the worldwide directory — off = join by link only", style = Type.metaProse)
            }
            PillSwitch(listed, accent)
        }
        Row(Modifier.fillMaxWidth().padding(top = Space.lg), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            Text(
                "cancel", style = Type.button.copy(color = textMid),
                modifier = Modifier.clickable(onClick = onDismiss).padding(end = Space.lg),
            )
            Text(
                "create", style = Type.button,
                modifier = Modifier
                    .clip(RoundedCornerShape(Radii.sm))
                    .border(1.dp, accent, RoundedCornerShape(Radii.sm))
                    .clickable { onCreate(name.trim(), anchored) }
                    .padding(horizontal = Space.md, vertical = Space.sm),
            )
        }
    }
}
