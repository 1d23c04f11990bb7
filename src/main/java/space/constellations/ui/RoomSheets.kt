/*
 * Draws every room-navigation sheet that the shared Overlays object asks for. Each sheet is keyed
 * by one of that object's fields, so setting or clearing the field opens or closes it. The
 * switcher, the pasted invite and a successful unlock all end in the same enter callback, built
 * from SelectNodeById. Recents are rebuilt from GraphState by recentsOf and opened through
 * OpenChannel, except whisper rooms, which open their channel directly. The long-press sheet hands
 * off to the node sheet and the invite dialog by changing Overlays fields rather than by calling
 * them.
 */
package space.constellations.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.constellations.mesh.ActivityFeedLastTsComparator
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs
import space.constellations.mesh.unlockNode

/**
 * The sheets for moving between rooms: a room's actions, its invite, a pasted invite, the unlock
 * of a sealed node, the switcher and the recents feed.
 */
@Composable
internal fun RoomSheets(engine: MeshEngine, state: State<GraphState>, prefs: State<Prefs>, ov: Overlays, tab: MutableState<Tab>) {
    val s = state.value
    // One enter callback, taking a node id, serves the switcher, the pasted invite and the unlock,
    // so all three reach a room the same way.
    val enter = SelectNodeById(engine, ov, LocalView.current, state, prefs, tab)
    // the constellation sheet opened from here takes the same node, over this sheet
    if (!ov.showNodeSheet) ov.skyActionNode?.let { n -> RoomActionsSheet(engine, n, s, prefs.value, ov) }
    // Dismissing the dialog clears inviteFor, which is the only thing keeping it on screen.
    ov.inviteFor?.let { n -> InviteDialog(n.name, n.id) { ov.inviteFor = null } }
    if (ov.pasteInvite) PasteInviteSheet(ov, enter)
    ov.unlockNode?.let { n -> UnlockSheet(engine, n, ov, enter) }
    if (ov.showSwitcher) BottomSheet({ ov.showSwitcher = false }) {
        Text("switch rooms", style = Type.header)
        // Rooms appear in subscription order, and a subscribed id with no known node is skipped
        // rather than shown blank.
        s.subscribed.mapNotNull { id -> s.nodes.firstOrNull { it.id == id } }.forEach { n ->
            val here = n.id == s.self.joinedNodeId
            // The "● " prefix marks the room this device has joined. A room missing from unread
            // counts as 0, which RoomLine leaves unshown.
            RoomLine(n.id, (if (here) "● " else "") + n.name, n.topic, s.unread[n.id] ?: 0) {
                // The switcher closes before entering, so it is not left open over the room.
                ov.showSwitcher = false; enter(n.id)
            }
        }
    }
    if (ov.showRecents) BottomSheet({ ov.showRecents = false }) {
        // Recomputed on each composition of the sheet, so new messages reorder the list while it
        // is open.
        val items = recentsOf(s)
        Text("recent activity", style = Type.header)
        if (items.isEmpty()) Text("nothing yet", style = Type.metaProse, modifier = Modifier.padding(vertical = Space.md))
        val open = OpenChannel(engine, state, tab)
        // Each row's action receives that row's node id and channel id. An id starting with "dm:"
        // opens its channel and switches to the chat tab here; every other id goes through
        // OpenChannel.
        items.forEach { a ->
            RoomLine(a.node.id, a.node.name, if (prefs.value.hidePreviews) "new message" else a.lastLine, a.unread,
                RecentsSheetOpenAction({ node, ch ->
                    ov.showRecents = false
                    // a whisper room is no node to join: its channel opens
                    if (node.startsWith("dm:")) { engine.openChannel(ch); tab.value = Tab.CHAT } else open(node, ch)
                }, a.node, a.channelId))
        }
    }
}

/** The rooms that hold messages, newest activity first, from what the screens already read. */
internal fun recentsOf(s: GraphState): List<MeshEngine.ActivityItem> = s.lastLine.mapNotNull { (room, m) ->
    val node = s.nodes.firstOrNull { it.id == room } ?: s.dms.firstOrNull { it.id == room } ?: return@mapNotNull null
    // A room in lastLine found in neither nodes nor dms is dropped. A found one carries its last
    // message as "sender: text" and its unread count, or 0.
    MeshEngine.ActivityItem(node, m.channelId, m.ts, "${m.fromName}: ${m.text}", s.unread[room] ?: 0)
}.sortedWith(ActivityFeedLastTsComparator())

/** A long-pressed room: join, pin, archive, its settings and its invite. */
@Composable
private fun RoomActionsSheet(engine: MeshEngine, n: Node, s: GraphState, p: Prefs, ov: Overlays) {
    // Clearing skyActionNode closes this sheet, since RoomSheets only draws it while that field
    // holds a node.
    val close = { ov.skyActionNode = null }
    // Membership in subscribed decides both whether "join" is offered and whether "settings" is.
    val joined = n.id in s.subscribed
    BottomSheet(close) {
        Text(n.name, style = Type.header)
        if (n.topic.isNotEmpty()) Text(n.topic, style = Type.metaProse)
        Row(Modifier.padding(top = Space.md), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            // Each button runs its action first and closes after, so the action still sees the
            // node the sheet was opened for.
            if (!joined) SheetButton("join") { RoomActionsJoinAction(engine, n)(); close() }
            SheetButton(if (n.id in p.pinnedRooms) "unpin" else "pin") { TogglePinnedRoomClick(n)(); close() }
            SheetButton(if (n.id in p.archivedRooms) "unarchive" else "archive") { RoomActionsArchiveAction(n)(); close() }
        }
        Row(Modifier.padding(top = Space.sm), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            // Settings does not close this sheet. It raises showNodeSheet, which hides this sheet
            // while skyActionNode still holds the node.
            if (joined) SheetButton("settings") { ov.showNodeSheet = true }
            // Closing first and then setting inviteFor swaps this sheet for the invite dialog that
            // RoomSheets draws.
            SheetButton("invite") { close(); ov.inviteFor = n }
        }
    }
}

/**
 * The id an invite names: a `constellations://` link gives its last path segment (as a deep link
 * does), a bare id is taken as it is; anything else is no invite.
 */
internal fun inviteIdOf(text: String): String? {
    val t = text.trim()
    return if (t.startsWith("constellations://")) Uri.parse(t).lastPathSegment?.takeIf { it.isNotBlank() }
    else t.takeIf { it.isNotEmpty() && it.none { c -> c.isWhitespace() || c == '/' || c == ':' } }
}

/**
 * Takes a pasted link or a bare id. Text that inviteIdOf rejects shows an error line; accepted
 * text closes the sheet and enters the room.
 */
@Composable
private fun PasteInviteSheet(ov: Overlays, enter: (String) -> Unit) {
    var link by remember { mutableStateOf("") }
    var bad by remember { mutableStateOf(false) }
    // Shared by the keyboard's Done key and the join button, so both check the text the same way.
    val join = {
        val id = inviteIdOf(link)
        if (id == null) bad = true else { ov.pasteInvite = false; enter(id) }
    }
    BottomSheet({ ov.pasteInvite = false }) {
        Text("paste an invite", style = Type.header)
        Text("a constellations:// link, or a constellation's id", style = Type.metaProse)
        // Any edit clears the error, so it only shows until the text changes.
        TextInput(link, { link = it; bad = false }, "constellations://join/…") { join() }
        if (bad) Text("that's not an invite link", style = Type.metaProse.copy(color = danger))
        Row(Modifier.padding(top = Space.md)) { SheetButton("join", join) }
    }
}

/** A sealed node asks for its passphrase; a wrong one says so, the right one lets you in. */
@Composable
private fun UnlockSheet(engine: MeshEngine, n: Node, ov: Overlays, enter: (String) -> Unit) {
    // Keyed by the node id, so when a different sealed node is shown, the passphrase, error and
    // busy flag start fresh.
    var pass by remember(n.id) { mutableStateOf("") }
    var wrong by remember(n.id) { mutableStateOf(false) }
    var busy by remember(n.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val unlock = {
        if (!busy) {
            busy = true
            scope.launch {
                // deriving the key takes a moment: off the main thread
                val ok = withContext(Dispatchers.Default) { engine.unlockNode(n.id, pass) }
                // After withContext returns, the rest runs on the scope's own dispatcher again,
                // where these state writes belong.
                busy = false
                // On success, unlockNode is cleared before entering, which closes this sheet. On
                // failure the typed passphrase is kept and the error line shows.
                if (ok) { ov.unlockNode = null; enter(n.id) } else wrong = true
            }
        }
    }
    BottomSheet({ ov.unlockNode = null }) {
        Text("🔒 ${n.name}", style = Type.header)
        Text("sealed — its passphrase opens it", style = Type.metaProse)
        // Masked input; any edit clears the wrong-passphrase line.
        TextInput(pass, { pass = it; wrong = false }, "passphrase", secret = true) { unlock() }
        if (wrong) Text("wrong passphrase", style = Type.metaProse.copy(color = danger))
        Row(Modifier.padding(top = Space.md)) { SheetButton(if (busy) "unlocking…" else "unlock", unlock) }
    }
}

/** One room in a sheet: its figure, name, a line under it and its unread count. */
@Composable
internal fun RoomLine(id: String, name: String, sub: String, unread: Int, onClick: () -> Unit) {
    // The whole row, at least the touch height tall, is the tap target.
    Row(
        Modifier.fillMaxWidth().heightIn(min = Dims.touch).clickable(onClick = onClick).padding(vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sigil(id, 28.dp)
        Spacer(Modifier.width(Space.md))
        // The weighted column takes the width that is left, which keeps the unread count at the
        // row's end and lets long names ellipsize.
        Column(Modifier.weight(1f)) {
            Text(name, style = Type.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (sub.isNotEmpty()) Text(sub, style = Type.metaProse.copy(color = textLo), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // A zero count shows nothing.
        if (unread > 0) Text(unread.toString(), style = Type.label.copy(color = accent))
    }
}

/** A one-line field of the sheets, with a placeholder while empty; Done runs [onDone]. */
@Composable
internal fun TextInput(
    value: String, onValue: (String) -> Unit, placeholder: String, secret: Boolean = false,
    onDone: KeyboardActionScope.() -> Unit = {},
) {
    Box(
        Modifier.fillMaxWidth().padding(top = Space.sm).clip(RoundedCornerShape(Radii.md)).background(bg3)
            .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md)).padding(horizontal = Space.md, vertical = 10.dp),
    ) {
        // The placeholder is drawn beneath the field in the same Box, and only while the value is
        // empty, so it vanishes with the first character.
        if (value.isEmpty()) Text(placeholder, style = Type.body.copy(color = textLo), maxLines = 1)
        // ImeAction.Done gives the keyboard a Done key, which runs onDone. Secret mode masks the
        // characters on screen but leaves the value itself unchanged.
        BasicTextField(
            value = value, onValueChange = onValue, singleLine = true, textStyle = Type.body,
            cursorBrush = SolidColor(accent),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = onDone),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
