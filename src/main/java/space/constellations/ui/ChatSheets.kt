/*
 * Provides the search, saved and media sheets and a full-screen image view, each drawn over the
 * chat. Search keeps its own query, asks the engine after a 250 ms pause, and shows the hits that
 * reach GraphState. The saved list is read from the engine once and read again when an unsave
 * bumps its version counter. The media sheet reads the room's media again whenever GraphState
 * changes, puts images in rows of three and lists voice notes, and clearing all media needs a
 * second tap. The full image decodes the file at up to 2048 and shows a note when nothing can be
 * read.
 */
package space.constellations.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay
import space.constellations.mesh.ChatMessage
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Settings
import space.constellations.mesh.mediaFor
import space.constellations.mesh.savedMessages
import space.constellations.mesh.search

/** Search: your history at once, other phones' answers as they come; a hit opens at its message. */
@Composable
internal fun SearchSheet(engine: MeshEngine, state: State<GraphState>, onOpen: (ChatMessage) -> Unit, onDismiss: () -> Unit) {
    // Starts from the engine's current query, so reopening the sheet shows the last search.
    val q = remember { mutableStateOf(state.value.searchQuery) }
    val setQuery = SearchQuerySetter(q)
    val hour12 = Settings.flow.collectAsState().value.hour12
    // Rebuilt only when the hour setting changes: "5 Mar 3:07 PM" in 12-hour, "5 Mar 15:07"
    // otherwise; Locale.US keeps the month names in English.
    val format = remember(hour12) { SimpleDateFormat(if (hour12) "d MMM h:mm a" else "d MMM HH:mm", Locale.US) }
    val hits = state.value.searchHits
    // the mesh is asked once typing pauses
    LaunchedEffect(q.value) { delay(250); if (q.value != state.value.searchQuery) engine.search(q.value) }
    BottomSheet(onDismiss) {
        Text("search", style = Type.header)
        Box(
            Modifier.fillMaxWidth().padding(vertical = Space.sm).clip(RoundedCornerShape(Radii.md)).background(bg3)
                .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md)).padding(Space.md),
        ) {
            if (q.value.isEmpty()) Text("words", style = Type.body.copy(color = textLo))
            BasicTextField(
                value = q.value, onValueChange = setQuery, singleLine = true,
                textStyle = Type.body, cursorBrush = SolidColor(accent), modifier = Modifier.fillMaxWidth(),
            )
        }
        // The empty note needs at least 2 characters after trimming: " a " trims to 1 and shows
        // nothing.
        if (q.value.trim().length >= 2 && hits.isEmpty()) Text("nothing found yet", style = Type.metaProse)
        // Each hit opens its message through onOpen.
        hits.forEach { h -> SearchHitRow(h, { onOpen(it.msg) }, format) }
    }
}

/** Saved messages, newest first: open one's room, or unsave it. */
@Composable
internal fun SavedSheet(engine: MeshEngine, onOpen: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Passed to the unsave action; a new value from savedSheetVersion makes the list below read
    // again.
    val version = remember { mutableStateOf(0) }
    // A snapshot: it changes only when the version key changes, not when messages are saved
    // elsewhere.
    val saved = remember(savedSheetVersion(version)) { engine.savedMessages() }
    BottomSheet(onDismiss) {
        Text("saved", style = Type.header)
        if (saved.isEmpty()) Text("nothing saved: long-press a message to keep it here", style = Type.metaProse)
        saved.forEach { m ->
            Row(Modifier.fillMaxWidth().padding(vertical = Space.xxs), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f).clip(RoundedCornerShape(Radii.sm)).clickable(onClick = SavedSheetOpenAction(onOpen, m))
                    .padding(Space.xs)) {
                    Text(m.fromName, style = Type.label)
                    Text(noteLine(m), style = Type.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                MiniAction("unsave", onClick = SavedSheetUnsaveAction({ engine.setSaved(it, false) }, m, version))
            }
        }
    }
}

/** A room's images in rows of three and its voice notes; clear media empties the store (second tap). */
@Composable
internal fun MediaSheet(
    engine: MeshEngine, state: State<GraphState>, nodeId: String, player: VoicePlayer,
    onOpenImage: (String) -> Unit, onDismiss: () -> Unit,
) {
    // Read again for a new node and also for any new GraphState value.
    val all = remember(nodeId, state.value) { engine.mediaFor(nodeId) }
    // Images are grouped by TripleIndexMapper of their position; groupBy keeps keys and items in
    // first-seen order.
    val rows = all.filter { it.imagePath != null }.withIndex().groupBy({ TripleIndexMapper(it.index) }, { it.value }).values.toList()
    val voices = all.filter { it.voicePath != null }
    val confirm = remember { mutableStateOf(false) }
    BottomSheet(onDismiss) {
        Text("media", style = Type.header)
        if (all.isEmpty()) Text("no images or voice notes here yet", style = Type.metaProse)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp).padding(top = Space.sm)) {
            val item = MediaRowItem(rows) { m -> MediaSheetOpenImageAction(m, onOpenImage)() }
            val rowKey = MediaItemKey({ it.first().id }, rows)
            // Each row is keyed by the id of its first image; a null from rowKey fails at the !!.
            items(rows.size, key = { rowKey(it)!! }, contentType = MediaItemContentType(NullContentType::invoke, rows)::invoke) { i -> item(this, i) }
            val voiceKey = MediaSheetKeyAt({ MediaSheetMessageId(it as ChatMessage) }, voices)
            // Voice rows are keyed by message id.
            items(voices.size, key = { voiceKey(it)!! }, contentType = MediaSheetContentTypeAt(MediaSheetNullContentType, voices)) { i ->
                val m = voices[i]
                // Integer division rounds down: 2500 ms shows as 2s.
                Text("▶ voice note from ${m.fromName} · ${m.voiceMs / 1000}s", style = Type.button,
                    modifier = Modifier.fillMaxWidth().clickable { player.play(m.voicePath!!) }.padding(vertical = Space.sm))
            }
        }
        // ConfirmClearMediaAction works with confirm, which changes the label to ask for a second
        // tap.
        MiniAction(if (confirm.value) "tap again to clear all media" else "clear media", danger,
            ConfirmClearMediaAction(engine, confirm))
    }
}

/** One image over everything; a tap or back closes it. */
@Composable
internal fun FullImage(path: String, onDismiss: () -> Unit) {
    // Decoded once per path; a null result shows the note below instead of the image.
    val img = remember(path) { thumbnail(path, 2048) }
    // The system back gesture closes the image rather than leaving the screen.
    BackHandler(onBack = onDismiss)
    Box(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(path) { detectTapGestures(onTap = TapHandler(onDismiss)) },
        contentAlignment = Alignment.Center,
    ) {
        if (img != null) Image(img, "image", Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        else Text("this image is no longer kept", style = Type.metaProse)
    }
}
