package space.constellations.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/**
 * A null existing means a new constellation, and only save and cancel are shown.
 */
@Composable
fun ConstellationSheet(
    existing: Constellation?,
    onCancel: () -> Unit,
    onSave: (name: String, topic: String, welcome: String?, rulesUrl: String?) -> Unit,
    onLeave: () -> Unit,
    onDelete: () -> Unit
) {
    // remember has no key, so these fields take their values from existing only on first
    // composition; a later, different existing does not reset them.
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    var topic by remember { mutableStateOf(existing?.topic.orEmpty()) }
    var welcome by remember { mutableStateOf(existing?.welcome.orEmpty()) }
    var rules by remember { mutableStateOf(existing?.rulesUrl.orEmpty()) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // With a blank name, tapping save does nothing and no callback fires.
    val canSave = name.isNotBlank()

    Column(Modifier.sheetColumn()) {
        Text(
            if (existing == null) "make a constellation" else "edit constellation",
            style = Type.headline,
            color = text
        )
        SheetField(name, { name = it }, "name")
        SheetField(topic, { topic = it }, "topic (optional)")
        SheetField(welcome, { welcome = it }, "welcome message (optional)")
        SheetField(rules, { rules = it }, "community rules link (optional)")

        Row(verticalAlignment = Alignment.CenterVertically) {
            SheetButton(
                "save",
                onClick = {
                    if (canSave) {
                        // Blank welcome and rules become null, but topic is passed as typed, so an
                        // empty topic arrives as "". The name is not trimmed.
                        onSave(
                            name,
                            topic,
                            welcome.ifBlank { null },
                            rules.ifBlank { null }
                        )
                    }
                }
            )
            Spacer(Modifier.width(Space.sm))
            SheetButton("cancel", onClick = onCancel)
        }

        if (existing != null) {
            HorizontalDivider(color = borderColor)
            SheetButton(
                "leave",
                onClick = {
                    if (confirmLeave) {
                        onLeave()
                    } else {
                        // Two-tap confirmation: the first tap only arms leave, the second calls
                        // onLeave. Arming one action disarms the other, so at most one is pending.
                        confirmLeave = true
                        confirmDelete = false
                    }
                }
            )
            // Only the owner gets delete. Leave is offered for any existing constellation.
            if (existing.isMine) {
                SheetButton(
                    "delete",
                    onClick = {
                        if (confirmDelete) {
                            onDelete()
                        } else {
                            confirmDelete = true
                            confirmLeave = false
                        }
                    }
                )
            }
            // Shows the hint for whichever action is armed. The text is empty when neither is
            // armed.
            Text(
                when {
                    confirmDelete -> "tap again to delete for everyone"
                    confirmLeave -> "tap again to leave"
                    else -> ""
                },
                style = Type.small,
                color = danger
            )
        }
    }
}

@Composable
private fun SheetField(value: String, onValueChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        colors = tsOutlinedTextFieldColors(),
        shape = RoundedCornerShape(Radii.sm),
        textStyle = Type.label
    )
}

@Composable
fun SheetButton(label: String, onClick: () -> Unit) {
    val style = Type.button.copy(color = textMid)
    // Minimum height keeps the button a comfortable touch target.
    val modifier = Modifier
        .defaultMinSize(minHeight = Dims.touch)
        .clip(RoundedCornerShape(Radii.sm))
        .border(1.dp, borderStrong, RoundedCornerShape(Radii.sm))
    Text(
        label,
        modifier
            .clickable(onClick = remember(onClick) { { onClick() } })
            .padding(horizontal = Space.md, vertical = Space.sm)
            .wrapContentHeight(),
        style = style
    )
}
