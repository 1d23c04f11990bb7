/*
 * Compose bottom sheets and small widgets for constellation nodes: a full settings sheet for an
 * existing node, a plain create-or-edit form, an invite dialog with QR code and share actions, and
 * a new-node dialog. The composables keep only text drafts and confirmation flags in local state.
 * Every real change leaves through a callback, except local-only (sent to the engine) and
 * directory listing (written to Settings). The new values come back as fresh Node properties,
 * which re-seed the drafts. Leave and delete never act on the first tap: a dialog or a second tap
 * has to confirm them.
 */
package space.constellations.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import space.constellations.mesh.Access
import space.constellations.mesh.HistoryPolicy
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.NotifLevel
import space.constellations.mesh.Person
import space.constellations.mesh.PostPolicy
import space.constellations.mesh.Settings

// Owner-only: name, topic, anchor, local-only, access, posting, slow mode,
// history, retention, rules, welcome note, figure hue and delete. Owners and
// mods both reach members & roles. Leaving an unanchored constellation you own
// also closes it; the leave button says so.
@Composable
fun ConstellationSheet(
    node: Node,
    engine: MeshEngine,
    isOwner: Boolean,
    members: List<Person>,
    selfId: String,                       // your stable id; checked against the mod list
    memberCount: Int,
    level: NotifLevel,
    online: Boolean,                      // anchoring is an online-mode feature: a contact-mesh node only lives while you're online to host it
    onRename: (String) -> Unit,
    onSetTopic: (String) -> Unit,
    onSetAnchor: (Boolean) -> Unit,
    onSetWelcome: (String) -> Unit,
    onSetAccess: (Access, String) -> Unit,
    onAdmit: (String) -> Unit,
    onRevoke: (String) -> Unit,
    onSetPostPolicy: (PostPolicy) -> Unit,
    onSetSlowMode: (Int) -> Unit,
    onSetHistoryPolicy: (HistoryPolicy) -> Unit,
    onSetRetainDays: (Int) -> Unit,
    onSetRules: (String) -> Unit,
    onSetHue: (Float?) -> Unit,
    onTransferOwner: (String) -> Unit,
    onSetMod: (String, Boolean) -> Unit,
    onKick: (String, Boolean) -> Unit,
    onUnban: (String) -> Unit,
    onCycleLevel: () -> Unit,
    onManageMembers: () -> Unit,
    offlineReadyAt: Long?,
    eventOn: Boolean,
    onPrepareOffline: () -> Unit,
    onToggleEvent: () -> Unit,
    onInvite: () -> Unit,
    onLeave: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Mods are matched by your stable id against node.mods; the owner needs no entry there.
    // canModerate only gates the members & roles button further down. Every settings section is
    // gated on isOwner alone, so a mod reaches members & roles but none of the owner-only
    // controls.
    val canModerate = isOwner || node.mods.contains(selfId)
    // Each draft is remembered with the node's current value as its key. Typing changes only local
    // state. When the node reports a different value for that field, the key changes and the draft
    // is replaced, so a topic changed remotely while you are typing in it overwrites your unsaved
    // text.
    val nameState = remember(node.name) { mutableStateOf(node.name) }
    val topicState = remember(node.topic) { mutableStateOf(node.topic) }
    val welcomeState = remember(node.welcome) { mutableStateOf(node.welcome) }
    val rulesState = remember(node.rules) { mutableStateOf(node.rules) }
    // These are delegated reads of the same holders. The holders themselves, not these values, are
    // what get passed to the input and save helpers further down.
    val name by nameState
    val topic by topicState
    val welcome by welcomeState
    val rules by rulesState
    // The confirmation flags are remembered without a key, so they persist across node updates for
    // as long as the sheet stays composed.
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // closes is true only for the owner of an unanchored node. The same condition picks the dialog
    // wording here and the leave button's label, colour and border further down, so the two always
    // agree.
    val closes = isOwner && !node.persistent
    // No flag reset on confirm: onLeave and onDelete close the sheet, and its dialog with it.
    if (confirmLeave) ConfirmDialog(
        title = if (closes) "leave & close “${node.name}”?" else "leave “${node.name}”?",
        body = if (closes) "nobody is left to host it, so it ends for everyone." else "you can come back through an invite.",
        confirm = if (closes) "leave & close" else "leave",
        onConfirm = ConfirmAction(onLeave),
        onDismiss = { confirmLeave = false },
    )
    // This dialog is only reachable from the delete button, which is shown only to owners of
    // anchored nodes.
    if (confirmDelete) ConfirmDialog(
        title = "delete “${node.name}”?",
        body = "it ends for everyone and the relay forgets its history.",
        confirm = "delete",
        onConfirm = ConfirmAction(onDelete),
        onDismiss = { confirmDelete = false },
    )
    // Anchored (persistent) nodes get an anchor mark before the name; memberCount is shown exactly
    // as passed in.
    BottomSheet(onDismiss) {
        Text((if (node.persistent) "⚓ " else "") + node.name, style = Type.display)
        Text("$memberCount here", style = Type.metaProse, modifier = Modifier.padding(top = Space.xxs))

        // Owners get editable name and topic fields. Everyone else sees the topic as plain text,
        // or nothing when it is empty.
        if (isOwner) {
            Spacer(Modifier.height(Space.lg))
            Text("NAME", style = Type.label)
            // The commit sends the local buffer, not node.name; once the node reports the
            // new name, the remember key changes and the buffer re-seeds from it.
            SheetField(name, ConstellationSheetNameInput(nameState), onCommit = ConstellationSheetRename(onRename, nameState))

            Spacer(Modifier.height(Space.md))
            Text("TOPIC", style = Type.label)
            SheetField(topic, ConstellationSheetTopicInput(topicState), placeholder = "what's this about", onCommit = ConstellationSheetTopicSave(onSetTopic, topicState))
        } else if (node.topic.isNotEmpty()) {
            Spacer(Modifier.height(Space.md))
            Text(node.topic, style = Type.metaProse)
        }

        // Per-constellation notification level; tapping cycles it. "none"
        // suppresses unread for this constellation too.
        Spacer(Modifier.height(Space.lg))
        // The whole row is the tap target. Which level comes next is decided by onCycleLevel; this
        // sheet only renders the level it receives.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(Radii.sm))
                .clickable { onCycleLevel() }
                .padding(vertical = Space.xs),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("notifications", style = Type.channel.copy(color = TextMid))
                // This when and the chip's when both list all three NotifLevel values with no else
                // branch, so a new level must be added to both before this compiles.
                Text(
                    when (level) {
                        NotifLevel.ALL -> "everything"
                        NotifLevel.MENTIONS -> "only when @mentioned"
                        NotifLevel.NONE -> "nothing — no unread either"
                    },
                    style = Type.metaProse,
                )
            }
            Text(
                when (level) {
                    NotifLevel.ALL -> "all"
                    NotifLevel.MENTIONS -> "@"
                    NotifLevel.NONE -> "⊘"
                },
                style = Type.button.copy(
                    color = if (level == NotifLevel.ALL) Accent else Warn,
                ),
                modifier = Modifier
                    .clip(RoundedCornerShape(Radii.sm))
                    .background(Bg3)
                    .padding(horizontal = Space.sm, vertical = Space.xs),
            )
        }

        if (isOwner) {
            Spacer(Modifier.height(Space.lg))
            // Tapping sends the inverse of node.persistent to onSetAnchor. Offline, the click is
            // disabled and the switch is tinted TextLo, so the row shows state but cannot change
            // it.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(Radii.sm))
                    .clickable(enabled = online) { onSetAnchor(!node.persistent) }
                    .padding(vertical = Space.xs),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("anchored to the relay", style = Type.channel.copy(color = TextMid))
                    Text(
                        when {
                            !online -> "switch to online mode to change this"
                            node.persistent -> "history is kept · outlives your device"
                            else -> "lives only while you're online to host it"
                        },
                        style = Type.metaProse,
                    )
                }
                PillSwitch(on = node.persistent, tint = if (online) Accent else TextLo)
            }
        } else if (node.persistent) {
            Spacer(Modifier.height(Space.md))
            Text("⚓ anchored — kept on the relay", style = Type.metaProse.copy(color = TextLo))
        }

        // Stays nearby is owner-only.
        if (isOwner) {
            Spacer(Modifier.height(Space.lg))
            Text("STAYS NEARBY", style = Type.label)
            Row(
                Modifier.fillMaxWidth().padding(top = Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("local only", style = Type.body)
                    Text(
                        if (node.localOnly)
                            "never touches a relay — this room cannot leave radio range"
                        else
                            "sealing hides what is said; this hides that anything was said",
                        style = Type.metaProse.copy(
                            color = if (node.localOnly) Live else TextLo,
                        ),
                    )
                }
                // Unlike the other settings, local-only goes straight to the engine with the
                // flipped current value instead of through a callback. PillSwitch handles no
                // clicks itself, so this Box carries the tap.
                Box(Modifier.clickable { engine.setLocalOnly(node.id, !node.localOnly) }) {
                    PillSwitch(on = node.localOnly, tint = Live)
                }
            }

            Spacer(Modifier.height(Space.lg))
            // Access mode and admit/revoke are handed to AccessControls with the three callbacks
            // passed through unchanged.
            AccessControls(node, onSetAccess, onAdmit, onRevoke)

            Spacer(Modifier.height(Space.lg))
            // Posting policy (announcement constellations).
            Text("POSTING", style = Type.label)
            Row(
                Modifier.fillMaxWidth().padding(top = Space.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("mods only", style = Type.body)
                    Text(
                        "make this an announcement constellation",
                        style = Type.metaProse.copy(color = TextLo),
                    )
                }
                // This is a two-way toggle over a larger enum. From MODS it sends the first
                // PostPolicy declared that is not MODS; from any other policy it sends MODS. So
                // whichever non-MODS value is declared first is the one "off" always restores.
                Box(Modifier.clickable {
                    onSetPostPolicy(
                        if (node.postPolicy == PostPolicy.MODS) PostPolicy.values().first { it != PostPolicy.MODS }
                        else PostPolicy.MODS
                    )
                }) {
                    PillSwitch(on = node.postPolicy == PostPolicy.MODS, tint = Accent)
                }
            }

            Text("SLOW MODE", style = Type.label, modifier = Modifier.padding(top = Space.md))
            Row(Modifier.padding(top = Space.xs), horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalAlignment = Alignment.Top) {
                // These are fixed presets in seconds, with 0 shown as "off". A chip is highlighted
                // only on exact equality, so a slowModeSec of 30 set some other way highlights
                // none, and the owner can only choose one of these four.
                listOf(0, 5, 15, 60).forEach { sec ->
                    val on = node.slowModeSec == sec
                    Text(
                        if (sec == 0) "off" else "${sec}s",
                        style = Type.button.copy(color = if (on) Bg0 else TextMid),
                        modifier = Modifier
                            .clip(RoundedCornerShape(Radii.pill))
                            .background(if (on) Accent else Bg2)
                            .clickable { onSetSlowMode(sec) }
                            .padding(horizontal = Space.md, vertical = 6.dp),
                    )
                }
            }

            Text("NEW MEMBERS SEE", style = Type.label, modifier = Modifier.padding(top = Space.md))
            Row(Modifier.padding(top = Space.xs), horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalAlignment = Alignment.Top) {
                // Chips follow the enum's declaration order. The when has no else branch and
                // compiles, so HistoryPolicy has exactly these three values.
                HistoryPolicy.values().forEach { h ->
                    val on = node.historyPolicy == h
                    Text(
                        when (h) {
                            HistoryPolicy.FULL -> "all history"
                            HistoryPolicy.FROM_JOIN -> "from joining"
                            HistoryPolicy.NONE -> "nothing"
                        },
                        style = Type.button.copy(color = if (on) Bg0 else TextMid),
                        modifier = Modifier
                            .clip(RoundedCornerShape(Radii.pill))
                            .background(if (on) Accent else Bg2)
                            .clickable { onSetHistoryPolicy(h) }
                            .padding(horizontal = Space.sm, vertical = 6.dp),
                    )
                }
            }

            Text("KEEP MESSAGES", style = Type.label, modifier = Modifier.padding(top = Space.md))
            Row(Modifier.padding(top = Space.xs), horizontalArrangement = Arrangement.spacedBy(Space.xs), verticalAlignment = Alignment.Top) {
                // Retention presets are in days, and 0 is labelled "forever". As with slow mode, a
                // retainDays outside this list leaves every chip unlit.
                listOf(0, 1, 7, 30).forEach { d ->
                    val on = node.retainDays == d
                    Text(
                        if (d == 0) "forever" else "${d}d",
                        style = Type.button.copy(color = if (on) Bg0 else TextMid),
                        modifier = Modifier
                            .clip(RoundedCornerShape(Radii.pill))
                            .background(if (on) Accent else Bg2)
                            .clickable { onSetRetainDays(d) }
                            .padding(horizontal = Space.md, vertical = 6.dp),
                    )
                }
            }

            Spacer(Modifier.height(Space.md))
            Text("RULES", style = Type.label)
            // Rules and welcome use the same inline-save pattern as name and topic. Nothing is
            // sent until the IME Done key or the save label triggers the commit helper.
            SheetField(rules, ConstellationSheetRulesInput(rulesState), placeholder = "longer description / rules", onCommit = ConstellationSheetRulesSave(onSetRules, rulesState))

            Spacer(Modifier.height(Space.md))
            Text("WELCOME NOTE", style = Type.label)
            SheetField(welcome, ConstellationSheetWelcomeInput(welcomeState), placeholder = "shown once when someone first joins", onCommit = ConstellationSheetWelcomeSave(onSetWelcome, welcomeState))

            Spacer(Modifier.height(Space.md))
            Text("FIGURE HUE", style = Type.label)
            // The hue row gets the node's current hue, which may be null, and reports picks
            // straight to onSetHue.
            HueRow(node.hue, onSetHue)
        }

        // Members & roles — owner and mods both reach this.
        if (canModerate) {
            // Mods and owners both get this row; its only action opens member management through
            // onManageMembers.
            Spacer(Modifier.height(Space.lg))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Space.sm),
                verticalAlignment = Alignment.Top,
            ) {
                SheetButton("✦ members & roles", onManageMembers)
            }
        }

        // Offline fallback: a constellation prepared in advance keeps working
        // over the mesh with no signal.
        Spacer(Modifier.height(Space.lg))
        Text("no signal?", style = Type.label.copy(color = TextLo))
        // offlineReadyAt is epoch milliseconds for Date. The pattern follows the hour12 setting,
        // so the same instant reads "3:07 PM" or "15:07". The US locale keeps month abbreviations
        // English whatever the device language. Settings is collected only while this branch is
        // composed.
        Text(
            if (offlineReadyAt != null)
                "ready offline · last prepared ${SimpleDateFormat(if (Settings.flow.collectAsState().value.hour12) "MMM d h:mm a" else "MMM d HH:mm", Locale.US).format(Date(offlineReadyAt))}"
            else
                "prepare it while you still have internet: recent history is pulled and members' keys are pinned, so it keeps working over the mesh alone.",
            style = Type.metaProse.copy(color = if (offlineReadyAt != null) Live else TextMid),
            modifier = Modifier.padding(top = 2.dp, bottom = Space.sm),
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Space.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // Only the labels depend on state; each button always calls the same callback, which
            // decides whether to prepare or refresh, and whether to start or end event mode.
            SheetButton(if (offlineReadyAt != null) "⛺ refresh" else "⛺ prepare for offline", onPrepareOffline)
            SheetButton(if (eventOn) "● end event mode" else "○ event mode", onToggleEvent)
        }
        // The battery warning is shown only while eventOn is true, right under the toggle that
        // ends it.
        if (eventOn) {
            Text(
                "event mode is on: relay off, mesh scanning never backs off. costs battery — end it when you're back in signal.",
                style = Type.metaProse.copy(color = Warn),
                modifier = Modifier.padding(top = Space.xs),
            )
        }

        Spacer(Modifier.height(Space.md))
        // The invite action only calls onInvite; this sheet shows no invite UI of its own.
        Text("↗ invite", style = Type.button, modifier = Modifier
            .clip(RoundedCornerShape(Radii.sm))
            .border(1.dp, AccentDim, RoundedCornerShape(Radii.sm))
            .clickable { onInvite() }
            .padding(horizontal = Space.md, vertical = Space.sm))

        Spacer(Modifier.height(Space.xl))
        // Leave and delete only raise a confirmation; neither acts directly.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // This only raises the confirmation dialog declared above; it repeats closes'
            // condition inline to pick its label and colours.
            Text(
                if (isOwner && !node.persistent) "leave & close" else "leave",
                style = Type.button.copy(color = if (isOwner && !node.persistent) Danger else TextMid),
                modifier = Modifier
                    .clip(RoundedCornerShape(Radii.sm))
                    .border(1.dp, if (isOwner && !node.persistent) Danger else BorderStrong, RoundedCornerShape(Radii.sm))
                    .clickable { confirmLeave = true }
                    .padding(horizontal = Space.md, vertical = Space.sm),
            )
            // Only owners of anchored nodes get delete. An owner of an unanchored node ends it
            // through "leave & close" instead, and non-owners get leave alone.
            if (isOwner && node.persistent) {
                Spacer(Modifier.width(Space.sm))
                Text(
                    "delete",
                    style = Type.button.copy(color = Danger),
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.sm))
                        .border(1.dp, Danger, RoundedCornerShape(Radii.sm))
                        .clickable { confirmDelete = true }
                        .padding(horizontal = Space.md, vertical = Space.sm),
                )
            }
            // The weighted spacer pushes "done" to the far end whatever buttons precede it.
            Spacer(Modifier.weight(1f))
            SheetButton("done", onDismiss)
        }
    }
}

/**
 * A simpler form overload for making (existing == null) or editing a constellation. All four
 * fields are kept as local drafts and handed over together on save; there is no per-field commit.
 */
@Composable
fun ConstellationSheet(
    existing: Node?,
    onCancel: () -> Unit,
    onSave: (name: String, topic: String, welcome: String?, rulesUrl: String?) -> Unit,
    onLeave: () -> Unit,
    onDelete: () -> Unit
) {
    // The drafts are seeded once from existing, with no remember key. If existing changes while
    // this form is shown, the fields keep what was typed.
    var name by remember { mutableStateOf(existing?.name.orEmpty()) }
    var topic by remember { mutableStateOf(existing?.topic.orEmpty()) }
    var welcome by remember { mutableStateOf(existing?.welcome.orEmpty()) }
    var rules by remember { mutableStateOf(existing?.rules.orEmpty()) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // A blank name makes save a no-op. The button looks the same either way, since SheetButton has
    // no disabled state.
    val canSave = name.isNotBlank()

    Column(Modifier.sheetColumn()) {
        Text(
            if (existing == null) "make a constellation" else "edit constellation",
            style = Type.headline,
            color = text
        )
        // With three positional arguments and no onCommit, these calls resolve to the labelled
        // OutlinedTextField overload further down, not the inline-save one.
        SheetField(name, { name = it }, "name")
        SheetField(topic, { topic = it }, "topic (optional)")
        SheetField(welcome, { welcome = it }, "welcome message (optional)")
        SheetField(rules, { rules = it }, "community rules link (optional)")

        Row(verticalAlignment = Alignment.CenterVertically) {
            SheetButton(
                "save",
                onClick = {
                    if (canSave) {
                        // Name and topic are sent as typed, without trimming. Welcome and rules
                        // become null when blank, so a rules field of only spaces arrives as null.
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
            // Leave takes two taps: the first arms leave and disarms delete, the second calls
            // onLeave. Example: tap delete, then leave. Leave is now armed and delete disarmed, so
            // tapping delete again only re-arms it.
            SheetButton(
                "leave",
                onClick = {
                    if (confirmLeave) {
                        onLeave()
                    } else {
                        confirmLeave = true
                        confirmDelete = false
                    }
                }
            )
            // Delete is offered only when the node's ownerId equals Identity.deviceId, whereas the
            // settings sheet relies on the caller's isOwner flag.
            if (existing.ownerId == Identity.deviceId) {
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
            // The hint follows whichever action is armed. When neither is armed it renders an
            // empty string, so the Text is still laid out.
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
internal fun SheetField(value: String, onValueChange: (String) -> Unit, label: String) {
    // A single-line outlined field with a floating label. It has no save action; changes go
    // straight to onValueChange.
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
    // Secondary buttons render as text with a strong border and a minimum touch height; they have
    // no disabled state.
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

// Hue picker row: a horizontally scrolling strip of circular swatches, one
// per preset hue, where the selected swatch gets a thicker border and the
// empty preset shows an "id" label.
@Composable
private fun HueRow(current: Float?, onPick: (Float?) -> Unit) {
    // null means no custom hue and is drawn as a plain swatch with an "id" label. The other
    // presets are hue degrees for Color.hsv at saturation 0.55 and value 0.9. Selection uses exact
    // float equality, so a stored hue of 206f lights no swatch.
    val presets: List<Float?> = listOf(null, 205f, 150f, 45f, 280f, 340f, 15f)
    Row(
        Modifier.fillMaxWidth().padding(top = Space.xs)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Space.sm),
        verticalAlignment = Alignment.Top,
    ) {
        presets.forEach { h ->
            val sel = current == h
            // The circle clip comes before background, border and clickable, so the fill, border
            // and touch ripple all stay round.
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

// Small bordered, clickable text action; the border turns red when tinted with the danger colour.
@Composable
internal fun MiniAction(
    label: String,
    tint: Color = textMid,
    onClick: () -> Unit,
) {
    // The border is chosen by equality with danger: exactly that colour gets a half-transparent
    // danger border, and any other tint gets the subtle one.
    val style = Type.meta.copy(color = tint)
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

/** inline-save text field for sheets, with a "save" action beside it */
@Composable
fun SheetField(
  value: String,
  onValue: (String) -> Unit,
  placeholder: String = "",
  onCommit: () -> Unit,
) {
  // Inline-save field. The IME Done key and the "save" label both call the same onCommit, which
  // receives no text, so the caller's commit must read the state it was built with. Nothing is
  // trimmed here.
  Row(
    Modifier.fillMaxWidth()
      .padding(top = Space.xs)
      .clip(RoundedCornerShape(Radii.md))
      .background(bg3)
      .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md))
      .padding(horizontal = Space.md, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Box(Modifier.weight(1f)) {
      // The placeholder sits in the same Box, under the text field, and shows only while the value
      // is empty and a placeholder was given.
      if (value.isEmpty() && placeholder.isNotEmpty()) {
        Text(placeholder, maxLines = 1, style = Type.body.copy(color = textLo))
      }
      BasicTextField(
        value = value,
        onValueChange = onValue,
        singleLine = true,
        textStyle = Type.body,
        cursorBrush = SolidColor(accent),
        keyboardOptions = KeyboardOptions(
          capitalization = KeyboardCapitalization.None,
          imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onCommit() }),
        modifier = Modifier.fillMaxWidth(),
      )
    }
    Text(
      "save",
      style = Type.button,
      modifier = Modifier.clickable { onCommit() },
    )
  }
}

/** open the system share sheet with the invite link. */
internal fun shareInvite(ctx: Context, name: String, nodeId: String) {
  // The share text puts the name in curly quotes on the first line and the invite URL on the next.
  // runCatching drops any exception from startActivity, so a failed launch just does nothing.
  val send = Intent(Intent.ACTION_SEND).apply {
    type = "text/plain"
    putExtra(Intent.EXTRA_TEXT, "join \u201C$name\u201D on Constellations:\n${inviteShareUrl(nodeId)}")
  }
  runCatching { ctx.startActivity(Intent.createChooser(send, "invite")) }
}

// Invite sheet: shows the invite link as text and QR code, with copy, share and done actions.
@Composable
fun InviteDialog(name: String, nodeId: String, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    // The URL is rebuilt only when nodeId changes, and the QR bitmap only when the URL changes, so
    // recompositions do not regenerate the 640px image.
    val url = remember(nodeId) { inviteShareUrl(nodeId) }
    // QR modules are the theme background forced to full opacity, on light
    val qr = remember(url) { qrImage(url, sizePx = 640, moduleArgb = bg0.toArgb() or 0xff000000.toInt()) }
    BottomSheet(onDismiss) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("invite to “$name”", style = Type.display.copy(fontSize = 18.sp))
            Spacer(Modifier.height(Space.xs))
            Text(
                "scan with a camera, or share the link",
                style = Type.metaProse.copy(color = textLo),
            )
            Spacer(Modifier.height(Space.lg))
            // If qrImage returns null, the picture is left out and the link text plus copy and
            // share still appear.
            qr?.let {
                // The 640px bitmap is scaled into 220dp on a white padded square; filtering is off
                // so the module edges stay sharp after scaling.
                Image(
                    bitmap = it,
                    contentDescription = "invite QR code",
                    modifier = Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(Radii.sm))
                        .background(Color.White)
                        .padding(Space.sm),
                    filterQuality = FilterQuality.None,  // crisp module edges
                )
            }
            Spacer(Modifier.height(Space.md))
            Text(
                text = url,
                modifier = Modifier
                    .clip(RoundedCornerShape(Radii.sm))
                    .background(bg3)
                    .padding(Space.sm),
                style = Type.meta.copy(color = textMid),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(Space.lg))
            Row(horizontalArrangement = Arrangement.spacedBy(Space.md), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "⧉ copy",
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.sm))
                        .border(1.dp, borderStrong, RoundedCornerShape(Radii.sm))
                        .clickable(onClick = { clip.setText(AnnotatedString(url)) })
                        .padding(horizontal = Space.md, vertical = Space.sm),
                    style = Type.button.copy(color = textHi),
                )
                Text(
                    "↗ share",
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.sm))
                        .border(1.dp, accentDim, RoundedCornerShape(Radii.sm))
                        .clickable(onClick = {
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_SUBJECT, name)
                                putExtra(Intent.EXTRA_TEXT, inviteShareUrl(nodeId))
                            }
                            ctx.startActivity(Intent.createChooser(send, null))
                        })
                        .padding(horizontal = Space.md, vertical = Space.sm),
                    style = Type.button.copy(color = accent),
                )
                Spacer(Modifier.weight(1f))
                SheetButton("done", onDismiss)
            }
        }
    }
}

@Composable
fun PillSwitch(on: Boolean, tint: Color) {
    // Display only: callers supply the click. The 16dp thumb plus 2dp padding fills the 20dp track
    // height, and the content alignment slides it to the end when on.
    Box(
        Modifier.size(width = 34.dp, height = 20.dp)
            .clip(RoundedCornerShape(Radii.pill))
            .background(if (on) tint.copy(alpha = 0.22f) else bg3)
            .border(1.dp, if (on) tint else borderStrong, RoundedCornerShape(Radii.pill)),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(
            Modifier.padding(2.dp).size(16.dp)
                .clip(CircleShape).background(if (on) tint else textLo),
        )
    }
}

// ── create a node ───────────────────────────────────────────────

@Composable
fun NewNodeDialog(onDismiss: () -> Unit, onCreate: (String, Boolean) -> Unit) {
    // The name holder is passed as a whole to SetNodeTextAction for edits. Anchored starts false
    // on every new dialog.
    val nameState = remember { mutableStateOf("") }
    val name by nameState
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
            Box(Modifier.weight(1f)) {
                // placeholder while the field is empty
                if (name.isEmpty()) {
                    Text("name it", style = Type.body.copy(color = textLo), maxLines = 1)
                }
                // Both the Done key and the create button call onCreate with the trimmed name and
                // the anchored flag. No blank check is made here, so a name of only spaces arrives
                // as an empty string.
                BasicTextField(
                    value = name,
                    onValueChange = SetNodeTextAction(nameState),
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = Type.body,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onCreate(name.trim(), anchored) }),
                    singleLine = true,
                    cursorBrush = SolidColor(accent),
                )
            }
        }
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
