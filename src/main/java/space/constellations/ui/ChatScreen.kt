package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import space.constellations.mesh.ChatMessage
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs
import space.constellations.mesh.nodeOfChannel

/** The open channel: its messages, oldest at the top, and the composer. */
@Composable
internal fun ChatScreen(
    engine: MeshEngine,
    state: State<GraphState>,
    prefs: State<Prefs>,
    ov: Overlays,
    tab: MutableState<Tab>,
) {
    val s = state.value
    val roomId = s.channelId?.let { nodeOfChannel(it) }
    val joined = s.nodes.firstOrNull { it.id == roomId } ?: s.dms.firstOrNull { it.id == roomId }
    DisposableEffect(engine) { engine.setChatOnScreen(true); ChatScreenDisposer(engine) }
    if (joined == null) {
        Box(Modifier.fillMaxSize().statusBarsPadding(), contentAlignment = Alignment.Center) {
            Text("no room open", style = Type.metaProse, modifier = Modifier.clickable { tab.value = Tab.SKY })
        }
        return
    }
    val back = OpenJoinedChat(ov, joined, tab)
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        RoomTopBar(joined, back)
        val list = rememberLazyListState()
        LaunchedEffect(s.messages.size) { if (s.messages.isNotEmpty()) list.scrollToItem(s.messages.size - 1) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = list) {
            items(s.messages, key = { it.id }) { m -> MessageRow(m, prefs.value) }
        }
        Composer(ChatSender(engine))
    }
}

@Composable
private fun RoomTopBar(joined: Node, onBack: () -> Unit) {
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
        Text(joined.name, style = Type.header, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun MessageRow(m: ChatMessage, p: Prefs) {
    val time = remember(p.hour12) { SimpleDateFormat(if (p.hour12) "h:mm a" else "HH:mm", Locale.US) }
    Column(Modifier.fillMaxWidth().padding(horizontal = Space.lg, vertical = Space.xs)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.fromName, style = Type.label.copy(color = if (m.isSelf) accent else TextMid))
            Text(" · " + time.format(Date(m.ts)), style = Type.meta.copy(color = textFaint))
        }
        Text(mdInline(m.text, TextHi, bg3, accent), style = Type.body)
    }
}

/** The text field and send; [send] takes the text, the message replied to and the drop flag. */
@Composable
private fun Composer(send: (String, String?, Boolean) -> Unit) {
    var text by remember { mutableStateOf("") }
    Row(
        Modifier.fillMaxWidth().padding(Space.sm)
            .clip(RoundedCornerShape(Radii.md)).background(bg2)
            .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md))
            .padding(start = Space.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).padding(vertical = Space.md)) {
            if (text.isEmpty()) Text("say something", style = Type.body.copy(color = textLo))
            BasicTextField(
                value = text, onValueChange = { text = it }, textStyle = Type.body,
                cursorBrush = SolidColor(accent), modifier = Modifier.fillMaxWidth(),
            )
        }
        Text(
            "send",
            style = Type.button,
            modifier = Modifier.heightIn(min = Dims.touch).clickable {
                if (text.isNotBlank()) { send(text, null, false); text = "" }
            }.padding(horizontal = Space.md, vertical = Space.md),
        )
    }
}
