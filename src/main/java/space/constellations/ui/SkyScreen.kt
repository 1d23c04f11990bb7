/*
 * Renders the home list of rooms, with two rows of header actions, swipeable room rows and a timed
 * undo bar. SkyScreen reads the graph state and prefs on each recomposition. It merges subscribed
 * nodes with whisper rooms, filters them by the archived view and sorts them with the pinned and
 * unread comparators. Taps, long presses and swipes on a row go back through small handler objects
 * to the engine, the overlays or the prefs. Archiving writes a label and a restore action into
 * `undo`, which a keyed effect clears five seconds later. SkyRow owns a per-row Animatable offset
 * that the drag handlers move and settle, and HeaderAction is the clickable glyph used for every
 * header control.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.PinnedRoomComparator
import space.constellations.mesh.Prefs
import space.constellations.mesh.UnreadThenComparator
import space.constellations.mesh.textChannelOf

/**
 * The home surface: the rooms you are in, pinned first, then those with unread messages, with
 * their unread counts and last lines. A row swipes right to pin, left to archive (with undo), and
 * a long press opens its actions. Archived rooms have their own list.
 */
@Composable
internal fun SkyScreen(
    engine: MeshEngine,
    state: State<GraphState>,
    prefs: State<Prefs>,
    ov: Overlays,
    tab: MutableState<Tab>,
) {
    val view = LocalView.current
    val s = state.value
    val p = prefs.value
    // Handler for ordinary nodes only; onEnter below sends ids starting with "dm:" to their text
    // channel and the chat tab instead.
    val enter = SelectNodeById(engine, ov, view, state, prefs, tab)
    // a whisper room is no node to join: its channel opens
    val onEnter: (String) -> Unit = { id ->
        if (id.startsWith("dm:")) { engine.openChannel(textChannelOf(id)); tab.value = Tab.CHAT } else enter(id)
    }
    // Holds the undo bar's text and the action that reverses the archive; null hides the bar.
    val undo = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    // The effect is keyed on the pair itself, so a second archive within five seconds relaunches
    // it and gives the new bar a full five seconds; tapping undo sets null, which cancels the
    // running delay.
    LaunchedEffect(undo.value) { if (undo.value != null) { delay(5000); undo.value = null } }
    val onPin = PinToggle(view, prefs)
    val onArchive = ArchiveToggle(prefs, undo)
    // Subscribed ids keep their subscription order, and an id with no matching node is dropped;
    // whisper rooms are appended after them, so they are listed whether or not they are
    // subscribed.
    val all = s.subscribed.mapNotNull { id -> s.nodes.firstOrNull { it.id == id } } + s.dms
    // Counted over every room, not just the visible ones, so the archive toggle can show how many
    // are hidden while the main view is open.
    val archivedCount = all.count { it.id in p.archivedRooms }
    // An archived room is shown only in the archived view and an unarchived one only in the main
    // view; e.g. with archivedRooms = {a} and showArchived false, room a is filtered out.
    val rooms = all.filter { (it.id in p.archivedRooms) == ov.showArchived }
        .sortedWith(UnreadThenComparator(PinnedRoomComparator(p), engine))
    // The back row appears only while the last chat node is still one of these rooms; after
    // leaving that room this is null and the row is hidden.
    val back = ov.lastChatNode?.let { id -> all.firstOrNull { it.id == id } }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("constellations", style = Type.display, modifier = Modifier.weight(1f))
            HeaderAction("⌕", "search", ShowSearch(ov))
            HeaderAction("☆", "saved messages", ShowSaved(ov))
            HeaderAction("⚙", "settings", ShowCfg(ov))
            HeaderAction("+ new", "new constellation") { ov.showCreate = true }
        }
        // The second header row scrolls sideways, so its eight actions stay reachable on a narrow
        // screen.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Space.md)) {
            HeaderAction("✧ map", "galaxy map", TabToggle(tab))
            HeaderAction("◎", "radar", RadarOpener(ov, view, prefs))
            HeaderAction("☺", "people", ShowPeople(ov))
            HeaderAction("⇄", "switch rooms", ShowSwitcher(ov))
            HeaderAction("◷", "recent activity") { ov.showRecents = true }
            HeaderAction("⎘", "paste an invite", PasteInviteOpener(ov))
            HeaderAction("✓ read", "mark all read", MarkAllRead(engine))
            HeaderAction("@ you", "your profile", ShowProfileSelf(ov, state))
        }
        // Tested on all rooms, not the filtered list, so when every room is archived the list
        // still shows, with its archive toggle, instead of the empty notice.
        if (all.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(Space.xl), contentAlignment = Alignment.Center) {
                Text(
                    "no constellations yet — make one, or open an invite link",
                    style = Type.metaProse,
                )
            }
        } else {
            val list = rememberLazyListState()
            // at the top the list stays at the top when the order changes: a lazy list follows its first row's key
            val atTop by remember { derivedStateOf { list.firstVisibleItemIndex == 0 && list.firstVisibleItemScrollOffset == 0 } }
            // Asked during composition, before the next layout, and only while already at the top,
            // so a user scrolled down keeps their place.
            if (atTop) list.requestScrollToItem(0)
            Box(Modifier.fillMaxSize()) {
                LazyColumn(Modifier.fillMaxSize(), state = list) {
                    // Offered only in the main view, above the rooms.
                    if (back != null && !ov.showArchived) item { SkyBackButton(back, ChatOpener(ov, engine, tab))(this) }
                    // Keying rows by node id keeps each row's swipe offset and scroll position
                    // with its room when the sort order changes.
                    items(rooms, key = NodeIdSelector) { n ->
                        SkyRow(
                            n, s, p, EnterNode(onEnter, n), OpenNodeActions(n, SkyActionNodeSetter(ov)),
                            PinNode(onPin, n), ArchiveNode(onArchive, n),
                        )
                    }
                    // Also shown in the archived view when the count is zero, so there is always a
                    // way back to the main list.
                    if (archivedCount > 0 || ov.showArchived) item { SkyArchiveToggle(ov.showArchived, archivedCount, ArchivedToggle(ov))(this) }
                }
                undo.value?.let { (what, restore) ->
                    Row(
                        Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(Space.lg)
                            .clip(RoundedCornerShape(Radii.md)).background(bg3).padding(start = Space.lg),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A weight with fill = false lets a long label shrink without pushing the
                        // undo control off the bar.
                        Text(what, style = Type.body, modifier = Modifier.weight(1f, fill = false))
                        // The bar is cleared after restoring, which also cancels the pending
                        // five-second timeout.
                        HeaderAction("undo", "undo") { restore(); undo.value = null }
                    }
                }
            }
        }
    }
}

/**
 * One room: its figure, name, last line and unread count. Dragged sideways it follows the finger
 * over what letting go does: pin (right) or archive (left).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SkyRow(
    n: Node, s: GraphState, p: Prefs, onEnter: () -> Unit, onActions: () -> Unit,
    onPin: () -> Unit, onArchive: () -> Unit,
) {
    // A room with no entry in the unread map counts as zero, so no badge is drawn for it.
    val unread = s.unread[n.id] ?: 0
    // Null means no last line is known, and then the second text line is omitted.
    val last = s.lastLine[n.id]
    val scope = rememberCoroutineScope()
    // Remembered per row; because rows are keyed by node id, the offset stays with its room across
    // reorders.
    val swipe = remember { Animatable(0f) }
    Box(Modifier.fillMaxWidth()) {
        // The hint sits under the row and is visible only in the gap left by the moved row: a
        // positive offset shows "pin" at the start edge, a negative one shows "archive" at the end
        // edge.
        if (swipe.value != 0f) Text(
            if (swipe.value > 0f) "pin" else "archive",
            style = Type.label.copy(color = accent),
            modifier = Modifier.align(if (swipe.value > 0f) Alignment.CenterStart else Alignment.CenterEnd).padding(horizontal = Space.lg),
        )
        // The offset is applied before the opaque bg0 background, so the row's background moves
        // with it and covers the hint except where the row has slid away.
        Row(
            Modifier.fillMaxWidth().offset { IntOffset(swipe.value.roundToInt(), 0) }.background(bg0)
                .pointerInput(n.id) {
                    // Drag deltas move the Animatable inside the row's scope; on release
                    // RowSwipeRelease picks pin, archive or nothing, and a cancelled drag springs
                    // back to rest.
                    detectHorizontalDragGestures(
                        onDragEnd = RowSwipeRelease(swipe, onPin, onArchive, scope),
                        onDragCancel = SkyRowSettle(scope, swipe),
                        onHorizontalDrag = SkyRowDrag(scope, swipe),
                    )
                }
                .combinedClickable(onClick = onEnter, onLongClick = onActions)
                .heightIn(min = Dims.touch).padding(horizontal = Space.lg, vertical = Space.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Sigil(n.id, 36.dp)
            Spacer(Modifier.width(Space.md))
            Column(Modifier.weight(1f)) {
                // A pinned room gets a "▴ " prefix on its name.
                Text((if (n.id in p.pinnedRooms) "▴ " else "") + n.name, style = Type.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (last != null) Text(
                    if (p.hidePreviews) "new message" else "${last.fromName}: ${last.text}",
                    style = Type.metaProse.copy(color = textLo), maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The badge is drawn only for a positive count.
            if (unread > 0) Text(
                unread.toString(),
                style = Type.label.copy(color = bg0),
                modifier = Modifier.clip(RoundedCornerShape(Radii.pill)).background(accent)
                    .padding(horizontal = Space.sm, vertical = Space.xxs),
            )
        }
    }
}

/** A header control: a glyph or short word, announced by [label]. */
@Composable
internal fun HeaderAction(glyph: String, label: String, onClick: () -> Unit) {
    // Clipping comes before clickable, so the press indication is cut to the rounded corners;
    // [label] is handed to tapTarget, while the glyph is what is drawn.
    Text(
        glyph,
        style = Type.button,
        modifier = Modifier.clip(RoundedCornerShape(Radii.sm)).tapTarget(label).clickable(onClick = onClick)
            .padding(horizontal = Space.sm, vertical = Space.md),
    )
}
