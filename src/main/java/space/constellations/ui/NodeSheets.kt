package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import space.constellations.mesh.Access
import space.constellations.mesh.HistoryPolicy
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.NotifLevel
import space.constellations.mesh.Person
import space.constellations.mesh.PostPolicy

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
    onSetHue: (Float) -> Unit,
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
    // Mods are matched by selfId against node.mods; owners moderate regardless of whether they
    // appear in that list.
    val canModerate = isOwner || node.mods.contains(selfId)
    // Each edit buffer is keyed on the node's current value, so a change to node.name from
    // anywhere resets the field and drops unsaved typing. The same holds for topic, welcome and
    // rules below.
    var name by remember(node.name) { mutableStateOf(node.name) }
    var topic by remember(node.topic) { mutableStateOf(node.topic) }
    var welcome by remember(node.welcome) { mutableStateOf(node.welcome) }
    var rules by remember(node.rules) { mutableStateOf(node.rules) }
    var confirmLeave by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    BottomSheet(onDismiss) {
        // The anchor mark follows node.persistent, the same flag the owner's anchor switch
        // toggles.
        Text((if (node.persistent) "⚓ " else "") + node.name, style = Type.display)
        Text("$memberCount here", style = Type.metaProse, modifier = Modifier.padding(top = Space.xxs))

        if (isOwner) {
            Spacer(Modifier.height(Space.lg))
            Text("NAME", style = Type.label)
            // The commit lambda sends the local buffer, not node.name; once the node reports the
            // new name, the remember key changes and the buffer re-seeds from it.
            SheetField(name, { name = it }) { onRename(name) }

            Spacer(Modifier.height(Space.md))
            Text("TOPIC", style = Type.label)
            SheetField(topic, { topic = it }, placeholder = "what's this about") { onSetTopic(topic) }
        } else if (node.topic.isNotEmpty()) {
            Spacer(Modifier.height(Space.md))
            Text(node.topic, style = Type.metaProse)
        }

        // Per-constellation notification level; tapping cycles it. "none"
        // suppresses unread for this constellation too.
        Spacer(Modifier.height(Space.lg))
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
                // The switch still reflects node.persistent when offline; only the tint dims to
                // show it can't be changed.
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
                // This toggle calls the engine directly instead of going through a callback like
                // the other owner settings, and flips based on node.localOnly as currently shown.
                Box(Modifier.clickable { engine.setLocalOnly(node.id, !node.localOnly) }) {
                    PillSwitch(on = node.localOnly, tint = Live)
                }
            }

            Spacer(Modifier.height(Space.lg))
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
                // Switching mods-only off picks the first PostPolicy in declaration order that is
                // not MODS, so reordering that enum changes what "off" means. If MODS were the
                // only value, first would throw NoSuchElementException.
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
                // Slow-mode choices are in seconds, with 0 meaning off. If node.slowModeSec holds
                // any other value, say 10, no chip is highlighted until one is picked.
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
                // Chips follow HistoryPolicy declaration order. The when below is exhaustive, so a
                // new enum value will not compile until it gets a label.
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
                // Retention is in days, with 0 meaning keep forever. As with slow mode, a stored
                // value outside this list leaves every chip unselected.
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
            SheetField(rules, { rules = it }, placeholder = "longer description / rules") { onSetRules(rules) }

            Spacer(Modifier.height(Space.md))
            Text("WELCOME NOTE", style = Type.label)
            SheetField(welcome, { welcome = it }, placeholder = "shown once when someone first joins") { onSetWelcome(welcome) }

            Spacer(Modifier.height(Space.md))
            Text("FIGURE HUE", style = Type.label)
            HueRow(node.hue, onSetHue)
        }

        // Members & roles — owner and mods both reach this.
        if (canModerate) {
            // Owners and mods both reach member management here, even though every other owner
            // setting above is hidden from mods.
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
        Text(
            if (offlineReadyAt != null)
                "ready offline · last prepared ${SimpleDateFormat("MMM d HH:mm", Locale.US).format(Date(offlineReadyAt))}"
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
            SheetButton(if (offlineReadyAt != null) "⛺ refresh" else "⛺ prepare for offline", onPrepareOffline)
            SheetButton(if (eventOn) "● end event mode" else "○ event mode", onToggleEvent)
        }
        // The warning appears only while event mode is on, right under the button that ends it.
        if (eventOn) {
            Text(
                "event mode is on: relay off, mesh scanning never backs off. costs battery — end it when you're back in signal.",
                style = Type.metaProse.copy(color = Warn),
                modifier = Modifier.padding(top = Space.xs),
            )
        }

        Spacer(Modifier.height(Space.md))
        Text("↗ invite", style = Type.button, modifier = Modifier
            .clip(RoundedCornerShape(Radii.sm))
            .border(1.dp, AccentDim, RoundedCornerShape(Radii.sm))
            .clickable { onInvite() }
            .padding(horizontal = Space.md, vertical = Space.sm))

        Spacer(Modifier.height(Space.xl))
        // Leave and delete only raise a confirmation; neither acts directly.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // An owner leaving an unanchored constellation also closes it, so the label, text
            // colour and border all switch to the danger style under the same condition.
            Text(
                if (isOwner && !node.persistent) "leave & close" else "leave",
                style = Type.button.copy(color = if (isOwner && !node.persistent) Danger else TextMid),
                modifier = Modifier
                    .clip(RoundedCornerShape(Radii.sm))
                    .border(1.dp, if (isOwner && !node.persistent) Danger else BorderStrong, RoundedCornerShape(Radii.sm))
                    .clickable { confirmLeave = true }
                    .padding(horizontal = Space.md, vertical = Space.sm),
            )
            // Delete is offered only for an anchored constellation you own; an unanchored one you
            // own is ended through "leave & close" instead.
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
            // The weighted spacer takes all the free width, pushing "done" to the far end while
            // leave and delete stay at the start.
            Spacer(Modifier.weight(1f))
            SheetButton("done", onDismiss)
        }
    }
}
