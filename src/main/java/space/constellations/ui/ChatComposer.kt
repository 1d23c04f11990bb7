/*
 * Edits a per-room draft and sends it as a new message, a reply or an edit of an earlier one, and
 * also sends image, voice and haptic notes. Every change to the text goes through setText, which
 * updates the field and also writes the whole drafts map back through Settings.saveDrafts. The
 * reply and editing states belong to the caller, so the composer and the message menu both set and
 * clear the same two values. Opening the image picker goes through the picking flag and an effect
 * rather than straight from the click. Recording starts only once rememberMic reports the
 * microphone permission.
 */
package space.constellations.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import space.constellations.mesh.ChatMessage
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.PostPolicy
import space.constellations.mesh.Prefs
import space.constellations.mesh.Settings
import space.constellations.mesh.sendHaptic
import space.constellations.mesh.sendTyping
import space.constellations.mesh.sendVoiceNote

/**
 * The composer: text whose draft is kept per room, the message replied to or edited, the drop
 * toggle, and the notes (image, voice, pulse). Sends through [ChatSender]; typing goes out as you type.
 */
@Composable
internal fun Composer(
    engine: MeshEngine, prefs: State<Prefs>, room: Node,
    reply: MutableState<ChatMessage?>, editing: MutableState<ChatMessage?>, recorder: VoiceRecorder,
) {
    // Read once per recomposition; the typing effect below uses this snapshot to check liveTyping.
    val p = prefs.value
    val ctx = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // The channel id keys the remembered state below, so switching rooms reloads that room's draft
    // and resets drop, typed and lastTyping.
    val ch = room.defaultChannelId()
    // Loaded once and not keyed by room, so the map holds the drafts of every room and each save
    // writes all of them.
    val drafts = remember { Settings.loadDrafts().toMutableMap() }
    // A room with no saved draft starts with an empty field.
    var text by remember(ch) { mutableStateOf(drafts[ch].orEmpty()) }
    var drop by remember(ch) { mutableStateOf(false) }
    // Set only by keystrokes in onValueChange, so text loaded from a draft or from an edit never
    // sends a typing notice.
    var typed by remember(ch) { mutableStateOf(false) }
    // Starts at 0, so the first keystroke always passes the 3000 ms throttle below.
    var lastTyping by remember(ch) { mutableStateOf(0L) }
    // recording and pad are not keyed by room, so they carry over when the room changes.
    var recording by remember { mutableStateOf(false) }
    var pad by remember { mutableStateOf(false) }
    val picking = remember { mutableStateOf(false) }
    // A null uri, when the picker is closed without a choice, does nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let(PickImageHandler(scope, engine, view, ctx, prefs))
    }
    // The flag is reset before launching, so a later tap on image can raise it again and launch
    // once more.
    LaunchedEffect(picking.value) { if (picking.value) { picking.value = false; pick.launch("image/*") } }
    val (micGranted, mic) = rememberMic(engine)
    // The only way the text is changed, which keeps the field, the map and the stored drafts in
    // step; clearing after a send stores an empty draft for the room.
    fun setText(t: String) { text = t; drafts[ch] = t; Settings.saveDrafts(drafts) }
    // Starting an edit replaces the field and the stored draft with the message's text.
    LaunchedEffect(editing.value) { editing.value?.let { setText(it.text) } }
    // typing goes out a moment after a keystroke; the words themselves only with live typing
    LaunchedEffect(text) {
        // Skips text not typed by hand, blank text and edits.
        if (!typed || text.isBlank() || editing.value != null) return@LaunchedEffect
        // The effect restarts on every change of text, cancelling this delay, so a notice goes out
        // only after 300 ms without a keystroke.
        delay(300)
        val now = System.currentTimeMillis()
        // Without live typing the notice is throttled: a pause at 300 ms sends (lastTyping is 0),
        // then later pauses send only once more than 3000 ms have passed since then.
        if (p.liveTyping || now - lastTyping > 3000) { engine.sendTyping(text); lastTyping = now }
    }
    val send = ChatSender(engine)
    // Shared by the send button and the keyboard's send action; blank text is ignored.
    val submit = {
        val e = editing.value
        if (text.isNotBlank()) {
            // Editing takes precedence, and the reply id and drop flag are then not used.
            if (e != null) engine.editMessage(e.id, text) else send(text, reply.value?.id, drop)
            // typed is reset so that the cleared field counts as untyped.
            reply.value = null; editing.value = null; typed = false; setText("")
        }
    }
    // When both are set, the editing banner wins over the reply banner.
    val target = editing.value ?: reply.value
    if (target != null) Row(Modifier.fillMaxWidth().padding(start = Space.lg), verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (editing.value != null) "editing your message" else "↩ replying to ${target.fromName}: ${noteLine(target)}",
            style = Type.meta, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
        )
        Text("✕", style = Type.button, modifier = Modifier.tapTarget("cancel").clickable {
            // Cancelling an edit also clears the field, since it holds the edited text; cancelling
            // a reply keeps the draft.
            if (editing.value != null) setText("")
            reply.value = null; editing.value = null
        }.padding(Space.md))
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = Space.sm), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
        if (recording) {
            // Nothing is sent when stop returns null; otherwise its pair is unpacked into the two
            // arguments of sendVoiceNote.
            MiniAction("● send note", danger) { recording = false; recorder.stop()?.let { (b, ms) -> engine.sendVoiceNote(b, ms) } }
            MiniAction("cancel") { recording = false; recorder.cancel() }
        } else {
            MiniAction("image", onClick = ShowPickerAction(picking))
            MiniAction("record") {
                when {
                    // Permission is asked first; the result only updates micGranted, so recording
                    // starts on the next tap, and a false start() is reported as a busy
                    // microphone.
                    !micGranted.value -> mic.launch(Manifest.permission.RECORD_AUDIO)
                    recorder.start() -> recording = true
                    else -> engine.toast("the microphone is busy")
                }
            }
            MiniAction("pulse") { pad = true }
            // drop is only a flag passed to the next send; it resets to off when the room changes.
            MiniAction(if (drop) "⧗ drop on" else "⧗ drop", if (drop) accent else textMid) { drop = !drop }
        }
    }
    val me = Identity.deviceId
    // The first match wins: a mods-only room with slow mode shows "only mods post here".
    val hint = when {
        // The owner and the listed mods are exempt from the mods-only hint.
        room.postPolicy == PostPolicy.MODS && room.ownerId != me && me !in room.mods -> "only mods post here"
        room.slowModeSec > 0 -> "slow mode: a message every ${room.slowModeSec}s"
        room.id.startsWith("dm:") -> "whisper something"
        else -> "say something"
    }
    Row(
        Modifier.fillMaxWidth().padding(Space.sm)
            .clip(RoundedCornerShape(Radii.md)).background(bg2)
            .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md))
            .padding(start = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).padding(vertical = Space.md)) {
            // The Box stacks the hint under the field, shown only while the text is empty.
            if (text.isEmpty()) Text(hint, style = Type.body.copy(color = textLo))
            BasicTextField(
                value = text, onValueChange = { typed = true; setText(it) }, textStyle = Type.body,
                cursorBrush = SolidColor(accent), modifier = Modifier.fillMaxWidth(), singleLine = p.enterSends,
                keyboardOptions = KeyboardOptions(imeAction = if (p.enterSends) ImeAction.Send else ImeAction.Default),
                keyboardActions = KeyboardActions(onSend = { submit() }),
            )
        }
        Text(
            if (editing.value != null) "save" else "send",
            style = Type.button,
            modifier = Modifier.heightIn(min = Dims.touch).clickable { submit() }.padding(horizontal = Space.md, vertical = Space.md),
        )
    }
    // Sending a pattern closes the pad, and so does dismissing it.
    if (pad) PulsePad({ engine.sendHaptic(it); pad = false }) { pad = false }
}

/** Taps a rhythm ([PulsePadTapAction]) to send as a haptic note. */
@Composable
private fun PulsePad(onSend: (List<Int>) -> Unit, onDismiss: () -> Unit) {
    val view = LocalView.current
    // Remembered only while the pad is shown, so each opening of the pad starts with an empty
    // pattern.
    val pattern = remember { mutableStateListOf<Int>() }
    // Shared with the tap action; clear puts it back to 0 along with the pattern.
    val lastEdge = remember { mutableStateOf(0L) }
    val tap = remember { PulsePadTapAction(pattern, view, lastEdge) }
    BottomSheet(onDismiss) {
        Text("pulse pad", style = Type.header)
        Text("tap a rhythm: it is felt on the other side", style = Type.metaProse)
        Box(
            Modifier.fillMaxWidth().height(160.dp).padding(vertical = Space.md).clip(RoundedCornerShape(Radii.md))
                .background(if (pattern.isEmpty()) bg3 else accentWash).semantics { contentDescription = "pulse pad" }
                .pointerInput(Unit) { detectTapGestures(onPress = { with(tap) { invoke(it) } }) },
            contentAlignment = Alignment.Center,
        ) {
            // The count is (size + 1) / 2 in integer division: 1 or 2 entries show 1 pulse, 3 show
            // 2.
            Text(if (pattern.isEmpty()) "tap here" else "${(pattern.size + 1) / 2} pulses", style = Type.label)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            SheetButton("clear") { pattern.clear(); lastEdge.value = 0L }
            // An empty pattern sends nothing; toList hands over a separate list, so clearing later
            // does not change what was sent.
            SheetButton("send pulse") { if (pattern.isNotEmpty()) onSend(pattern.toList()) }
        }
    }
}

/** Whether the microphone may be used, and the ask for it; a refusal is said. */
@Composable
internal fun rememberMic(engine: MeshEngine): Pair<MutableState<Boolean>, ManagedActivityResultLauncher<String, Boolean>> {
    val ctx = LocalContext.current
    // Checked once when first composed; after that only the request callback changes it.
    val granted = remember { mutableStateOf(ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted.value = it
        if (!it) engine.toast("microphone permission not granted")
    }
    // Each caller gets its own state and launcher, so the composer and the top bar each track the
    // grant separately.
    return granted to ask
}
