package space.constellations.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Settings

/**
 * The main window: the sky (your rooms), the open chat and the galaxy map, with the sheets and
 * toasts over them. State comes from the engine and the settings; the theme follows the settings.
 */
@Composable
fun ConstellationsApp(
    engine: MeshEngine,
    onQuit: () -> Unit,
    showNearbyOffer: Boolean,
    onEnableNearby: () -> Unit,
    pendingInviteFrom: String?,
    onInviteHandled: () -> Unit,
    pendingOpenChannel: Pair<String, String>?,
    onOpenChannelHandled: () -> Unit,
    showNotifHint: Boolean,
    onEnableNotifications: () -> Unit,
) {
    val state = engine.state.collectAsState()
    val prefs = Settings.flow.collectAsState()
    val ov = remember { Overlays() }
    val tab = remember { mutableStateOf(Tab.SKY) }
    val toast = remember { mutableStateOf<MeshEngine.Notice?>(null) }
    val view = LocalView.current
    val player = remember { VoicePlayer() }
    val recorder = remember { VoiceRecorder() }
    DisposableEffect(Unit) { ConstellationsAppDisposeResult(player, recorder) }

    val p = prefs.value
    LaunchedEffect(p.palette, p.nightGround, p.textScale) {
        applyPalette(p.palette); applyGround(p.nightGround); applyTextScale(p.textScale)
    }
    LaunchedEffect(engine) { engine.notices.collect(ConstellationsAppToastCollector(toast)) }
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(2600); toast.value = null } }

    // A constellations:// link or a notification names a room to open.
    val openChannel = remember(engine) { OpenChannel(engine, state, tab) }
    LaunchedEffect(pendingInviteFrom) {
        pendingInviteFrom?.let { SelectNodeById(engine, ov, view, state, prefs, tab)(it); onInviteHandled() }
    }
    LaunchedEffect(pendingOpenChannel) {
        pendingOpenChannel?.let { (node, channel) -> openChannel(node, channel); onOpenChannelHandled() }
    }

    Box(Modifier.fillMaxSize().background(bg0)) {
        AnimatedContent(tab.value, transitionSpec = TabTransition, label = "tab") { t ->
            when (t) {
                Tab.SKY -> SkyScreen(engine, state, prefs, ov, tab)
                Tab.CHAT -> ChatScreen(engine, state, prefs, ov, tab)
                Tab.MAP -> GalaxyMapScreen(engine, state, prefs, ov, tab)
            }
        }

        // ── rooms: create, switch, invite, unlock, people and profiles ──

        if (ov.showCreate) {
            NewNodeDialog(onDismiss = { ov.showCreate = false }) { name, anchored ->
                if (name.isBlank()) ToastNotifier(toast)("name it first")
                else {
                    engine.createNode(name, anchored)
                    ov.showCreate = false
                    ov.lastChatNode = null
                    tab.value = Tab.CHAT
                }
            }
        }
        RoomSheets(engine, state, prefs, ov, tab)
        PeopleSheets(engine, state, prefs, ov, tab)

        // ── chat: search, saved, media ──

        // ── a constellation's settings, members and roles ──

        // ── voice ──

        // ── settings, identity, updates and the one-time notes ──

        toast.value?.let { n ->
            Text(
                n.text,
                style = Type.body,
                modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                    .padding(bottom = 96.dp, start = Space.lg, end = Space.lg)
                    .clip(RoundedCornerShape(Radii.md)).background(bg3)
                    .padding(horizontal = Space.lg, vertical = Space.md),
            )
        }
    }
}
