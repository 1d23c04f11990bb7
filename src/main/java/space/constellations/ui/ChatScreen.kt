/*
 * Shows the open channel by finding its room among the joined nodes, then the DMs, or, for a
 * whisper peer who has sent nothing yet, a Node built from the peer's name. While shown, it tells
 * the engine the chat is on screen and installs a haptic player, and the disposers run when it
 * leaves. The reply and editing states are made here per room and shared between the composer and
 * the message menu. Jumping to a message goes through ov: jumpMsgId is set, then an effect scrolls
 * to it and sets highlight, and highlight clears itself after 2.4 s.
 */
package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import space.constellations.mesh.ChatMessage
import space.constellations.mesh.firstEntry
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.nodeOfChannel
import space.constellations.mesh.Person
import space.constellations.mesh.Prefs
import space.constellations.mesh.search
import space.constellations.mesh.setPinned
import space.constellations.mesh.unnamed

/**
 * The open channel: the room's top bar, its pinned strip, its messages oldest at the top, who is
 * typing, and the composer; a long press on a message opens its actions.
 */
@Composable
internal fun ChatScreen(
    engine: MeshEngine,
    state: State<GraphState>,
    prefs: State<Prefs>,
    ov: Overlays,
    tab: MutableState<Tab>,
    player: VoicePlayer,
    recorder: VoiceRecorder,
) {
    val s = state.value
    val ctx = LocalContext.current
    // Null when no channel is selected, which leads to the "no room open" screen.
    val roomId = s.channelId?.let { nodeOfChannel(it) }
    // When set, the top bar's name opens a person's profile and no join voice button is shown.
    val peer = roomId?.let(DmPeerLookup(engine))
    // a whisper room shows before its first message too
    val joined = s.nodes.firstOrNull { it.id == roomId } ?: s.dms.firstOrNull { it.id == roomId }
        ?: peer?.let { Node(roomId, s.people.firstOrNull { it.deviceId == peer }?.name ?: unnamed(peer), "", 0L) }
    // Both effects are keyed by engine, so their disposers run when the screen leaves composition
    // or the engine changes.
    DisposableEffect(engine) { engine.setChatOnScreen(true); ChatScreenDisposer(engine) }
    DisposableEffect(engine) { engine.onHaptic = HapticPatternPlayer(ctx); HapticDisposer(engine) }
    if (joined == null) {
        Box(Modifier.fillMaxSize().statusBarsPadding(), contentAlignment = Alignment.Center) {
            Text("no room open", style = Type.metaProse, modifier = Modifier.clickable(onClick = SkyTabOpener(tab)))
        }
        return
    }
    val back = BackToSkyAction(ov, joined, tab)
    // Keyed by room, so switching rooms drops a pending reply or edit.
    val reply = remember(joined.id) { mutableStateOf<ChatMessage?>(null) }
    val editing = remember(joined.id) { mutableStateOf<ChatMessage?>(null) }
    // These three are not keyed by room and carry over a room switch.
    var menuFor by remember { mutableStateOf<ChatMessage?>(null) }
    var selecting by remember { mutableStateOf<String?>(null) }
    var infoFor by remember { mutableStateOf<String?>(null) }
    var welcome by remember(joined.id) { mutableStateOf(false) }
    // Shows the note only when the room has welcome or rules text and firstEntry returns true; it
    // is asked again when that text changes.
    LaunchedEffect(joined.id, joined.welcome, joined.rules) {
        if ((joined.welcome.isNotBlank() || joined.rules.isNotBlank()) && engine.firstEntry(joined.id)) welcome = true
    }
    val uriHandler = LocalUriHandler.current
    // Dispatches on the first character: '@' finds a person by name ignoring case (for example
    // "@sam" matches "Sam") or shows a toast; '#' runs a search and opens its sheet; anything else
    // is opened as a link, and a failure is dropped by runCatching.
    val onEntity: (String) -> Unit = { e ->
        when (e[0]) {
            '@' -> s.people.firstOrNull { it.name.equals(e.drop(1), ignoreCase = true) }?.let { ov.profilePerson = it }
                ?: engine.toast("nobody called $e is around")
            '#' -> { engine.search(e); ov.showSearch = true }
            else -> runCatching { uriHandler.openUri(e) }
        }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        RoomTopBar(engine, state, prefs, ov, joined, peer, back)
        // Tapping the strip sets jumpMsgId, which the effect below turns into a scroll.
        if (s.pinned.isNotEmpty()) PinnedStrip(s.pinned, { ov.jumpMsgId = it }, { engine.setPinned(it, false) })
        val list = rememberLazyListState()
        // The welcome item sits at index 0, so message i is at list index i + top.
        val top = if (welcome) 1 else 0
        // Follows the newest message when the count changes, unless a jump is pending: 10 messages
        // with a welcome scroll to index 10.
        LaunchedEffect(s.messages.size) {
            if (s.messages.isNotEmpty() && ov.jumpMsgId == null) list.scrollToItem(s.messages.size - 1 + top)
        }
        // Also keyed by message count, so a jump requested as messages load is tried again with
        // the longer list.
        LaunchedEffect(ov.jumpMsgId, s.messages.size) {
            val id = ov.jumpMsgId ?: return@LaunchedEffect
            // a hit from another phone may not be kept here: then the room just opens
            val i = s.messages.indexOfFirst { it.id == id }
            // Only a found message is highlighted; jumpMsgId is cleared either way.
            if (i >= 0) { ov.highlight = id; list.scrollToItem(i + top) }
            ov.jumpMsgId = null
        }
        // A new highlight restarts the effect and its 2400 ms timer.
        LaunchedEffect(ov.highlight) { if (ov.highlight != null) { delay(2400); ov.highlight = null } }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            if (welcome) item(key = "welcome") { WelcomeNote(joined) { welcome = false } }
            // Keyed by message id; a day line comes before the first message and before any
            // message whose dayKey differs from the previous one.
            itemsIndexed(s.messages, key = { _, m -> m.id }) { i, m ->
                if (i == 0 || dayKey(s.messages[i - 1].ts) != dayKey(m.ts)) DayLine(m.ts)
                MessageRow(
                    m, prefs.value, m.id == ov.highlight, m.id == infoFor, player,
                    onReply = { reply.value = m; editing.value = null },
                    onInfo = { infoFor = if (infoFor == m.id) null else m.id },
                    onMenu = { if (!m.deleted && !m.locked) menuFor = m },
                    onReact = { ReactionSender(engine)(m.id, it) },
                    onEntity = onEntity,
                    onImage = { ov.fullImage = it },
                )
            }
        }
        if (s.typing.isNotEmpty()) Text(
            s.typing.joinToString(" · "), style = Type.meta, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = Space.lg),
        )
        Composer(engine, prefs, joined, reply, editing, recorder)
    }
    menuFor?.let { m ->
        val me = s.self.deviceId
        // The button shows unpin when the message's id is among the pinned messages.
        val pinned = s.pinned.any { it.id == m.id }
        val clipboard = LocalClipboardManager.current
        val close = { menuFor = null }
        BottomSheet(close) {
            Row(horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                prefs.value.quickReactions.forEach { e ->
                    Text(e, style = Type.headline, modifier = Modifier.clip(RoundedCornerShape(Radii.sm))
                        .clickable(onClick = PickReactionAction({ ReactionSender(engine)(m.id, it); close() }, e)).padding(Space.sm))
                }
            }
            Column(Modifier.padding(top = Space.sm), verticalArrangement = Arrangement.spacedBy(Space.xs)) {
                SheetButton("reply", ReplyAction { reply.value = m; editing.value = null; close() })
                // Edit is offered only for your own messages that have text.
                if (m.isSelf && m.text.isNotEmpty()) SheetButton("edit", EditAction { editing.value = m; reply.value = null; close() })
                // Delete is offered for your own messages, and to the room's owner and mods for
                // any message.
                if (m.isSelf || joined.ownerId == me || me in joined.mods) SheetButton("delete", DeleteAction { engine.deleteMessage(m.id); close() })
                SheetButton(if (pinned) "unpin" else "pin", PinAction { engine.setPinned(m.id, !pinned); close() })
                SheetButton(if (m.saved) "unsave" else "save", SaveAction { engine.setSaved(m.id, !m.saved); close() })
                if (m.text.isNotEmpty()) {
                    SheetButton("copy", CopyAction { clipboard.setText(AnnotatedString(m.text)); engine.toast("copied"); close() })
                    // Closes the menu and opens the sheet below, where the text can be selected.
                    SheetButton("select text", SelectTextAction { selecting = m.text; close() })
                }
            }
        }
    }
    // A separate sheet, so the message text can be selected piece by piece.
    selecting?.let { t -> BottomSheet({ selecting = null }) { SelectionContainer { Text(t, style = Type.body) } } }
}

/**
 * Back, the room's name (its profile or sheet), dots of the joined rooms to hop between (a
 * sideways swipe hops too), media, and push-to-talk for a constellation.
 */
@Composable
private fun RoomTopBar(
    engine: MeshEngine, state: State<GraphState>, prefs: State<Prefs>, ov: Overlays,
    joined: Node, peer: String?, onBack: () -> Unit,
) {
    val view = LocalView.current
    val s = state.value
    // The running sideways drag, shared by the drag handlers and the header's offset.
    val hopDrag = remember { mutableStateOf(0f) }
    // Hops to a subscribed room by its position; used by the dots.
    val hopTo = FocusIndex(state, joined, engine, view, prefs)
    val (micGranted, mic) = rememberMic(engine)
    val onName = TapPersonOrShowNode(peer, { id ->
        ov.profilePerson = s.people.firstOrNull { it.deviceId == id } ?: Person(id, joined.name, null, 0L)
    }, ov)
    Row(
        Modifier.fillMaxWidth().padding(horizontal = Space.sm, vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "←",
            style = Type.header.copy(color = textMid),
            modifier = Modifier.clip(RoundedCornerShape(Radii.sm)).tapTarget("back to your rooms")
                .clickable(onClick = onBack).padding(Space.sm),
        )
        // The header follows the drag at 40%: a value of 100 moves it 100 × 0.4 = 40 px.
        Column(
            Modifier.weight(1f).graphicsLayer { translationX = roomTopBarHopDrag(hopDrag) * 0.4f }
                .pointerInput(joined.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = RoomTopBarHopDragEndAction(CycleFocus(joined, engine, view, state, prefs), hopDrag),
                        onDragCancel = RoomTopBarHopDragCancelAction(hopDrag),
                        onHorizontalDrag = RoomTopBarHopDragAction(hopDrag),
                    )
                },
        ) {
            Text(joined.name, style = Type.header, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.clickable(onClick = onName))
            // Dots appear only with more than one subscribed room, one per room in subscription
            // order.
            if (s.subscribed.size > 1) Row {
                s.subscribed.forEachIndexed { i, id ->
                    val name = s.nodes.firstOrNull { it.id == id }?.name ?: id
                    Box(
                        Modifier.semantics { contentDescription = name; onClick { hopTo(i); true } }
                            .pointerInput(i, name) {
                                // A tap hops to the room; a long press shows its name as a toast.
                                detectTapGestures(onTap = RoomTopBarDotHopAction(hopTo, i), onLongPress = RoomTopBarDotNameAction(engine::toast, name))
                            }.padding(horizontal = 3.dp, vertical = Space.xxs),
                    ) {
                        // The current room's dot is drawn in the accent color.
                        Box(Modifier.size(6.dp).clip(CircleShape).background(if (id == joined.id) accent else textFaint))
                    }
                }
            }
        }
        HeaderAction("▦", "media") { ov.mediaFor = joined.id }
        // Voice is offered only in rooms with no peer; the mic state comes from this bar's own
        // rememberMic.
        if (peer == null) HeaderAction("◉", "join voice", VoiceJoiner(mic, engine, view, micGranted, prefs))
    }
}

/** The newest pinned message: tap jumps to it. */
@Composable
private fun PinnedStrip(pinned: List<ChatMessage>, onOpen: (String) -> Unit, onUnpin: (String) -> Unit) {
    // The caller shows the strip only for a non-empty list; last() would throw on an empty one.
    val m = pinned.last()
    Row(
        Modifier.fillMaxWidth().background(bg1).clickable(onClick = OpenPinnedAction(onOpen, m))
            .padding(start = Space.lg, end = Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With three pins it reads "📌 3 pinned · " then the sender and the note line; with one pin
        // there is no count.
        Text(
            "📌 " + (if (pinned.size > 1) "${pinned.size} pinned · " else "") + m.fromName + ": " + noteLine(m),
            style = Type.metaProse, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        Text("unpin", style = Type.button, modifier = Modifier.clickable(onClick = UnpinPinnedAction(onUnpin, m)).padding(Space.md))
    }
}

/** A room's welcome and rules, shown on first entry. */
@Composable
private fun WelcomeNote(n: Node, onDone: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(Space.lg).clip(RoundedCornerShape(Radii.md)).background(bg2).padding(Space.md),
    ) {
        Text("welcome to ${n.name}", style = Type.channel)
        // The welcome text is rendered with inline markdown; the rules are shown as plain text.
        if (n.welcome.isNotBlank()) Text(mdInline(n.welcome, TextHi, bg3, accent), style = Type.body)
        if (n.rules.isNotBlank()) {
            Text("rules", style = Type.label, modifier = Modifier.padding(top = Space.sm))
            Text(n.rules, style = Type.metaProse)
        }
        // Dismissing removes the welcome item, so top goes back to 0 and messages shift up one
        // index.
        Text("got it", style = Type.button, modifier = Modifier.align(Alignment.End).clickable(onClick = onDone).padding(Space.sm))
    }
}
