/*
 * Draws one chat message row, plus small helpers for its marks, details line, note label and day
 * headers. A system message is a single centred line. Any other message gets a header with sender,
 * time and marks, then an optional reply quote, then one body chosen by the first matching kind,
 * then reaction chips and an optional details line. Horizontal drags slide the row through a
 * shared Animatable offset, and the swipe handlers are given onReply and onInfo. Long presses,
 * including the accessibility long-click, call onMenu. dayKey reduces a timestamp to its local
 * calendar day, and DayLine labels each day.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import space.constellations.mesh.ChatMessage
import space.constellations.mesh.Prefs

/**
 * One message: sender and time with its marks, the quote it replies to, its text or note, its
 * reactions and, when asked, its delivery details. Swipe right replies, left shows the details,
 * a long press opens its actions.
 */
@Composable
internal fun MessageRow(
    m: ChatMessage, p: Prefs, highlighted: Boolean, info: Boolean, player: VoicePlayer,
    onReply: () -> Unit, onInfo: () -> Unit, onMenu: () -> Unit, onReact: (String) -> Unit,
    onEntity: (String) -> Unit, onImage: (String) -> Unit,
) {
    // The formatter is rebuilt only when the 12/24-hour preference changes. Locale.US fixes the
    // AM/PM text, so 13:05 reads "1:05 PM" or "13:05".
    val time = remember(p.hour12) { SimpleDateFormat(if (p.hour12) "h:mm a" else "HH:mm", Locale.US) }
    // System rows return here, so they have no header, gestures, reactions or details line.
    if (m.system) {
        Text(m.text, style = Type.meta, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(Space.xs))
        return
    }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The horizontal offset in pixels. It starts at 0 and is read by the offset modifier and
    // written by the three swipe handlers, which all share this scope.
    val swipe = remember { Animatable(0f) }
    // A highlighted row takes the stronger wash even when it also mentions you. Background comes
    // before offset, so the tint stays in place while the content slides. Padding comes last, so
    // the padded area also takes gestures.
    Column(
        Modifier.fillMaxWidth()
            .background(if (highlighted) accentWash else if (m.mentionsMe) accentWashSoft else Color.Transparent)
            .offset { IntOffset(swipe.value.roundToInt(), 0) }
            .pointerInput(m.id) {
                // Keying the pointer blocks on m.id restarts the detectors when this row shows a
                // different message.
                detectHorizontalDragGestures(
                    onDragEnd = SwipeEndAction(swipe, onReply, onInfo, scope),
                    onDragCancel = SwipeResetAction(scope, swipe),
                    onHorizontalDrag = SwipeDragAction(onInfo, scope, swipe),
                )
            }
            .pointerInput(m.id) { detectTapGestures(onLongPress = LongPressHandler(onMenu)) }
            .semantics { onLongClick("message actions") { onMenu(); true } }
            .padding(horizontal = Space.lg, vertical = if (p.compact) Space.xxs else Space.xs),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.fromName, style = Type.label.copy(color = if (m.isSelf) accent else TextMid))
            // Time and marks share one faint line, for example " · 13:05 · edited · seen".
            Text(" · " + time.format(Date(m.ts)) + marks(m), style = Type.meta.copy(color = textFaint))
        }
        // The quoted reply is cut with an ellipsis after one line in compact mode, or after two
        // lines otherwise.
        m.replyText?.let {
            Text("↪ $it", style = Type.metaProse.copy(color = textLo), maxLines = if (p.compact) 1 else 2,
                overflow = TextOverflow.Ellipsis)
        }
        when {
            // Only the first true branch renders. A deleted message hides even an image or voice
            // note, and a sealed one hides its content until unlocked.
            m.deleted -> Text("message deleted", style = Type.metaProse.copy(color = textFaint, fontStyle = FontStyle.Italic))
            m.locked -> Text("sealed: unlock the constellation to read it", style = Type.metaProse.copy(color = textFaint))
            // An image counts once any parts are announced or a file exists, and it takes
            // precedence over voice and haptic content.
            m.imageTotal > 0 || m.imagePath != null -> ImageNote(m, onImage)
            m.voiceMs > 0 || m.voicePath != null -> VoiceNote(m, player)
            // Tapping plays the stored pattern through Feedback with this context.
            m.haptic.isNotEmpty() -> Text("〰 haptic note · tap to feel it", style = Type.button,
                modifier = Modifier.clickable { Feedback.playPattern(ctx, m.haptic) }.padding(vertical = Space.xs))
            else -> EntityText(m.text, onEntity, onMenu)
        }
        // Each reaction pair is emoji to count, shown as a chip such as "👍 3". Tapping a chip
        // passes that emoji to onReact.
        if (m.reactions.isNotEmpty()) Row(Modifier.padding(top = Space.xxs), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
            m.reactions.forEach { (e, n) ->
                Text("$e $n", style = Type.meta.copy(color = textHi), modifier = Modifier.clip(RoundedCornerShape(Radii.pill))
                    .background(bg3).clickable(onClick = ReactionChipAction(onReact, e)).padding(horizontal = Space.sm, vertical = Space.xxs))
            }
        }
        // The details line appears only when the caller asks for it.
        if (info) Text(infoLine(m), style = Type.meta)
    }
}

/** Edited, drop and, on your own, sending / delivered / seen. */
private fun marks(m: ChatMessage): String = buildString {
    // Edited and drop marks are independent. For your own messages only one status is added:
    // stale, then pending, then seen, then the delivered count, so a message seen by anyone shows
    // "seen" even with 2 deliveries.
    if (m.edited) append(" · edited")
    if (m.drop) append(" · ⧗ drop")
    if (m.isSelf) append(when {
        m.stale -> " · not delivered yet"
        m.pending -> " · sending…"
        m.seenBy.isNotEmpty() -> " · seen"
        m.deliveredCount > 0 -> " · ✓ ${m.deliveredCount}"
        else -> ""
    })
}

/** What the swipe left shows: delivery, who has seen it, how it came. */
private fun infoLine(m: ChatMessage): String = listOfNotNull(
    SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.US).format(Date(m.ts)),
    if (m.isSelf) "delivered to ${m.deliveredCount}" else "${m.hops} hops" + if (m.viaRelay) " via a beacon" else "",
    m.seenBy.takeIf { m.isSelf && it.isNotEmpty() }?.let { "seen by " + it.joinToString(", ") },
    if (m.drop) "expires " + SimpleDateFormat("d MMM HH:mm", Locale.US).format(Date(m.expires)) else null,
).joinToString(" · ")

/** A message's text, or what kind of note it is. */
internal fun noteLine(m: ChatMessage): String = when {
    // Text takes precedence over every note kind here, unlike MessageRow, which checks deleted and
    // sealed first. A message with no kind gives "".
    m.text.isNotEmpty() -> m.text
    m.imageTotal > 0 || m.imagePath != null -> "image"
    m.voiceMs > 0 || m.voicePath != null -> "voice note"
    m.haptic.isNotEmpty() -> "haptic note"
    else -> ""
}

/** Markdown text whose links, @handles and #tags answer a tap. */
@Composable
private fun EntityText(text: String, onEntity: (String) -> Unit, onMenu: () -> Unit) {
    // The parsed string carries ENTITY_TAG annotations on links, handles and tags, which the tap
    // handler looks up.
    val a = mdInline(text, TextHi, bg3, accent)
    // The latest layout from onTextLayout is kept so a tap position can be turned into a character
    // offset.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Keying on the parsed text restarts the handler when the text changes, so it never reads a
    // stale string.
    Text(a, style = Type.body, onTextLayout = { layout = it }, modifier = Modifier.pointerInput(a) {
        // A tap before the first layout is ignored. Otherwise the first entity annotation at that
        // offset sends its item to onEntity, and taps on plain text do nothing.
        detectTapGestures(onLongPress = LongPressHandler(onMenu), onTap = { pos ->
            val at = layout?.getOffsetForPosition(pos) ?: return@detectTapGestures
            a.getStringAnnotations(ENTITY_TAG, at, at).firstOrNull()?.let { onEntity(it.item) }
        })
    })
}

/** An image note: its thumbnail once whole, its parts while they come in. */
@Composable
private fun ImageNote(m: ChatMessage, onImage: (String) -> Unit) {
    // The path stays null while parts are still arriving.
    val path = m.imagePath
    // The file is decoded once per path. thumbnail gives null when it can't read the file, and
    // then only the text line shows.
    val thumb = remember(path) { path?.let { thumbnail(it) } }
    // thumb can be non-null only when path is non-null, so path!! here always has a value.
    if (thumb != null) Image(thumb, "photo from ${m.fromName}", Modifier.padding(top = Space.xxs).heightIn(max = 220.dp)
        .clip(RoundedCornerShape(Radii.sm)).clickable { onImage(path!!) })
    // While parts arrive this shows progress such as "image · 3/8…", with clicks disabled.
    // Afterwards it shows the size, such as "image · 640×480".
    Text(
        if (path == null) "image · ${m.imageHave}/${m.imageTotal}…" else "image · ${m.imageW}×${m.imageH}",
        style = Type.meta, modifier = Modifier.clickable(enabled = path != null) { onImage(path!!) },
    )
}

/** A voice note: play and stop once whole. */
@Composable
private fun VoiceNote(m: ChatMessage, player: VoicePlayer) {
    // Local to this row, and reset to false by the completion callback or by stop.
    var playing by remember { mutableStateOf(false) }
    val path = m.voicePath
    // Minutes and zero-padded seconds, for example 75_000 ms gives 1 and 15, so "1:15".
    val len = "%d:%02d".format(m.voiceMs / 60_000, m.voiceMs / 1000 % 60)
    Text(
        when { path == null -> "voice note $len · arriving…"; playing -> "■ stop · $len"; else -> "▶ voice note · $len" },
        style = Type.button,
        modifier = Modifier.clickable(enabled = path != null) {
            // When starting playback, playing is set from the player's current path. If the player
            // did not take this file, the label stays on play.
            if (playing) { player.stop(); playing = false }
            else { player.play(path!!) { playing = false }; playing = player.playingPath == path }
        }.padding(vertical = Space.xs),
    )
}

/**
 * Two timestamps share a key only when they fall on the same calendar day in the default time
 * zone.
 */
internal fun dayKey(ts: Long): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date(ts))

/** Where a new day starts: today, yesterday or its date. */
@Composable
internal fun DayLine(ts: Long) {
    // The current time is read on every composition, so the labels follow the clock as of the last
    // redraw.
    val now = System.currentTimeMillis()
    // The key is compared with today's key, then with the key 24 hours earlier. Anything else gets
    // a full date such as "Tue 4 Mar 2025".
    val label = when (dayKey(ts)) {
        dayKey(now) -> "today"
        dayKey(now - 86_400_000L) -> "yesterday"
        else -> SimpleDateFormat("EEE d MMM yyyy", Locale.US).format(Date(ts))
    }
    // The label is centred across the full width.
    Text(label, style = Type.label, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = Space.sm))
}
