package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs

/** The home surface: the rooms you are in, with their unread counts and last lines. */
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
    val enter = SelectNodeById(engine, ov, view, state, prefs, tab)
    val rooms = s.subscribed.mapNotNull { id -> s.nodes.firstOrNull { it.id == id } } + s.dms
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
        if (rooms.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(Space.xl), contentAlignment = Alignment.Center) {
                Text(
                    "no constellations yet — make one, or open an invite link",
                    style = Type.metaProse,
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(rooms, key = { it.id }) { n -> SkyRow(n, s, prefs.value, EnterNode(enter, n)) }
            }
        }
    }
}

/** One room: its figure, name, last line and unread count. */
@Composable
internal fun SkyRow(n: Node, s: GraphState, p: Prefs, onEnter: () -> Unit) {
    val unread = s.unread[n.id] ?: 0
    val last = s.lastLine[n.id]
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onEnter)
            .heightIn(min = Dims.touch).padding(horizontal = Space.lg, vertical = Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sigil(n.id, 36.dp)
        Spacer(Modifier.width(Space.md))
        Column(Modifier.weight(1f)) {
            Text(n.name, style = Type.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (last != null) Text(
                if (p.hidePreviews) "new message" else "${last.fromName}: ${last.text}",
                style = Type.metaProse.copy(color = textLo), maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        if (unread > 0) Text(
            unread.toString(),
            style = Type.label.copy(color = bg0),
            modifier = Modifier.clip(RoundedCornerShape(Radii.pill)).background(accent)
                .padding(horizontal = Space.sm, vertical = Space.xxs),
        )
    }
}

/** A header control: a glyph or short word, announced by [label]. */
@Composable
internal fun HeaderAction(glyph: String, label: String, onClick: () -> Unit) {
    Text(
        glyph,
        style = Type.button,
        modifier = Modifier.clip(RoundedCornerShape(Radii.sm)).tapTarget(label).clickable(onClick = onClick)
            .padding(horizontal = Space.sm, vertical = Space.md),
    )
}
