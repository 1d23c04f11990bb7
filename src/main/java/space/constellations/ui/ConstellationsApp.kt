/*
 * Top-level composable that collects the engine's graph state and the settings into Compose state,
 * shows the screen for the current tab and layers every dialog, sheet, voice control and toast
 * over it in one Box. Which sheets appear is decided by flags in one remembered Overlays object,
 * which every screen and sheet receives, so any of them can open another. Outside requests (an
 * invite, a room to open) are acted on once when they arrive and then reported back through their
 * handled callbacks. Engine notices become a toast that clears itself, and an update check runs
 * when a beacon answers, at most once a day.
 */
package space.constellations.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import space.constellations.Changelog
import space.constellations.mesh.admit
import space.constellations.mesh.closeNode
import space.constellations.mesh.kick
import space.constellations.mesh.levelFor
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NetMode
import space.constellations.mesh.nodeOfChannel
import space.constellations.mesh.Person
import space.constellations.mesh.prepareOffline
import space.constellations.mesh.renameNode
import space.constellations.mesh.restoreIdentity
import space.constellations.mesh.revoke
import space.constellations.mesh.setAccess
import space.constellations.mesh.setAnchor
import space.constellations.mesh.setHistoryPolicy
import space.constellations.mesh.setHue
import space.constellations.mesh.setMod
import space.constellations.mesh.setPostPolicy
import space.constellations.mesh.setRetainDays
import space.constellations.mesh.setRules
import space.constellations.mesh.setSlowMode
import space.constellations.mesh.Settings
import space.constellations.mesh.setTopic
import space.constellations.mesh.setWelcome
import space.constellations.mesh.transferOwner
import space.constellations.mesh.unban
import space.constellations.mesh.unnamed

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
    // Collected as State and passed down as State, not as a value, so screens and lambdas read the
    // latest graph when they run.
    val state = engine.state.collectAsState()
    val prefs = Settings.flow.collectAsState()
    // Remembered, so the open-sheet flags survive recomposition; this single instance is what lets
    // a screen open a sheet drawn here.
    val ov = remember { Overlays() }
    val tab = remember { mutableStateOf(Tab.SKY) }
    val toast = remember { mutableStateOf<MeshEngine.Notice?>(null) }
    val view = LocalView.current
    val player = remember { VoicePlayer() }
    val recorder = remember { VoiceRecorder() }
    // Keyed on Unit, so it is set up once for this composable's lifetime; the dispose result is
    // built from the same remembered player and recorder the chat and media sheets use.
    DisposableEffect(Unit) { ConstellationsAppDisposeResult(player, recorder) }

    val p = prefs.value
    // Keyed on the three prefs it uses, so palette, ground and text scale are reapplied only when
    // one of them changes, not on every recomposition.
    LaunchedEffect(p.palette, p.nightGround, p.textScale) {
        applyPalette(p.palette); applyGround(p.nightGround); applyTextScale(p.textScale)
    }
    // Keyed on the engine, so collection restarts only if a different engine is passed in.
    LaunchedEffect(engine) { engine.notices.collect(ConstellationsAppToastCollector(toast)) }
    // Keyed on the toast itself: a new notice cancels the running delay and restarts it, so each
    // notice gets the full 2600 ms; clearing to null restarts the effect, which then does nothing.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(2600); toast.value = null } }

    // A constellations:// link or a notification names a room to open.
    val openChannel = remember(engine) { OpenChannel(engine, state, tab) }
    // Reruns whenever pendingInviteFrom changes; a non-null id goes to the node selector, and the
    // handled callback is called only after that.
    LaunchedEffect(pendingInviteFrom) {
        pendingInviteFrom?.let { SelectNodeById(engine, ov, view, state, prefs, tab)(it); onInviteHandled() }
    }
    LaunchedEffect(pendingOpenChannel) {
        // The pair is destructured as node id first, channel id second.
        pendingOpenChannel?.let { (node, channel) -> openChannel(node, channel); onOpenChannelHandled() }
    }
    // system back from a room or the map returns to the sky, as "←" does (a room leaves its way back)
    BackHandler(enabled = tab.value != Tab.SKY) {
        // Leaving a chat records the node of the open channel (null if none) as the way back,
        // before the tab switches.
        if (tab.value == Tab.CHAT) ov.lastChatNode = state.value.channelId?.let { nodeOfChannel(it) }
        SkyTabOpener(tab)()
    }

    // Later children of this Box draw on top, so the tab screen is lowest, the sheets sit above it
    // and the toast, last, above everything.
    Box(Modifier.fillMaxSize().background(bg0)) {
        AnimatedContent(tab.value, transitionSpec = TabTransition, label = "tab") { t ->
            when (t) {
                Tab.SKY -> SkyScreen(engine, state, prefs, ov, tab)
                Tab.CHAT -> ChatScreen(engine, state, prefs, ov, tab, player, recorder)
                Tab.MAP -> GalaxyMapScreen(engine, state, prefs, ov, tab)
            }
        }

        // ── rooms: create, switch, invite, unlock, people and profiles ──

        if (ov.showCreate) {
            // A blank name only shows a toast and keeps the dialog open; otherwise the node is
            // created, the dialog closes and the chat tab opens with no remembered way back.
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

        if (ov.showSearch) SearchSheet(engine, state, { m ->
            openChannel(m.nodeId, m.channelId); ov.jumpMsgId = m.id; ov.showSearch = false
        }) { ov.showSearch = false }
        if (ov.showSaved) SavedSheet(engine, { n, c -> openChannel(n, c); ov.showSaved = false }) { ov.showSaved = false }
        ov.mediaFor?.let { MediaSheet(engine, state, it, player, { p -> ov.fullImage = p }) { ov.mediaFor = null } }
        ov.fullImage?.let { FullImage(it) { ov.fullImage = null } }

        // ── a constellation's settings, members and roles ──

        val sheetNode = (ov.skyActionNode ?: state.value.channelId?.let { ch -> state.value.nodes.firstOrNull { it.id == nodeOfChannel(ch) } })
            ?.let { n -> state.value.nodes.firstOrNull { it.id == n.id } }
        // The sheet's node is the one picked on the sky, else the node of the open channel; it is
        // then looked up again in the current node list, so the sheets get the latest copy, and
        // both sheets disappear when the node is gone.
        if ((ov.showNodeSheet || ov.manageMembers) && sheetNode != null) {
            val s = state.value
            val id = sheetNode.id
            val isOwner = sheetNode.ownerId == s.self.deviceId
            // You come first, then each other member id of this node (your own id is filtered out
            // so you are not listed twice); ids with no known person get a placeholder with an
            // unnamed label and time 0. Example: members [you, A, B] with only A known gives [you,
            // A, placeholder B].
            val members = listOf(s.self) + s.members[id].orEmpty().filter { it != s.self.deviceId }.map { who ->
                s.people.firstOrNull { it.deviceId == who } ?: Person(who, unnamed(who), id, 0L)
            }
            // Leaving as owner of a non-persistent node closes it; anyone else, or the owner of a
            // persistent node, just leaves. Both leave and delete also clear the sky selection and
            // return to the sky.
            if (ov.showNodeSheet) ConstellationSheet(
                node = sheetNode, engine = engine, isOwner = isOwner, members = members, selfId = s.self.deviceId,
                memberCount = members.size, level = p.levelFor(id), online = p.net == NetMode.ONLINE,
                onRename = { engine.renameNode(id, it) }, onSetTopic = { engine.setTopic(id, it) },
                onSetAnchor = { engine.setAnchor(id, it) }, onSetWelcome = { engine.setWelcome(id, it) },
                onSetAccess = { a, pass -> engine.setAccess(id, a, pass) }, onAdmit = { engine.admit(id, it) },
                onRevoke = { engine.revoke(id, it) }, onSetPostPolicy = { engine.setPostPolicy(id, it) },
                onSetSlowMode = { engine.setSlowMode(id, it) }, onSetHistoryPolicy = { engine.setHistoryPolicy(id, it) },
                onSetRetainDays = { engine.setRetainDays(id, it) }, onSetRules = { engine.setRules(id, it) },
                onSetHue = { engine.setHue(id, it) }, onTransferOwner = { engine.transferOwner(id, it) },
                onSetMod = { who, on -> engine.setMod(id, who, on) }, onKick = { who, ban -> engine.kick(id, who, ban) },
                onUnban = { engine.unban(id, it) }, onCycleLevel = { Settings.cycleLevel(id) },
                onManageMembers = { ov.manageMembers = true }, offlineReadyAt = s.offlineReadyAt[id],
                eventOn = p.eventMode && p.eventNodeId == id, onPrepareOffline = { engine.prepareOffline(id) },
                onToggleEvent = { Settings.setEventMode(!(p.eventMode && p.eventNodeId == id), id) },
                onInvite = { ov.inviteFor = sheetNode; ov.showNodeSheet = false },
                onLeave = {
                    if (isOwner && !sheetNode.persistent) engine.closeNode(id) else engine.leaveNode(id)
                    ov.showNodeSheet = false; ov.skyActionNode = null; SkyTabOpener(tab)()
                },
                onDelete = { engine.closeNode(id); ov.showNodeSheet = false; ov.skyActionNode = null; SkyTabOpener(tab)() },
                onDismiss = { ov.showNodeSheet = false; ov.skyActionNode = null },
            )
            // Shown on its own flag, so it can be open together with the settings sheet over the
            // same node and member list.
            if (ov.manageMembers) ManageMembersDialog(
                node = sheetNode, members = members, selfId = s.self.deviceId, isOwner = isOwner,
                onTransferOwner = { engine.transferOwner(id, it) }, onSetMod = { who, on -> engine.setMod(id, who, on) },
                onKick = { who, ban -> engine.kick(id, who, ban) }, onUnban = { engine.unban(id, it) },
                onDismiss = { ov.manageMembers = false },
            )
        }

        // ── voice ──

        val inVoice = state.value.self.voiceChannelId != null
        // Keyed on being in voice: joining expands the HUD and leaving hides it; in between, the
        // user can collapse it to the button and expand it again.
        LaunchedEffect(inVoice) { ov.showVoiceHud = inVoice }
        if (inVoice) Box(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 72.dp)) {
            if (ov.showVoiceHud) VoiceHud(engine, state.value, p, ov)
            else SheetButton("◉ in voice") { ov.showVoiceHud = true }
        }

        // ── settings, identity, updates and the one-time notes ──

        val changelog = remember { Changelog.read(view.context) }
        // Runs once per composition of the app; the what's-new sheet opens only after a first
        // landing and only if the changelog has entries newer than the last seen tag.
        LaunchedEffect(Unit) {
            if (Settings.landedOnce() && Changelog.since(changelog, p.lastSeenTag).isNotEmpty()) ov.showWhatsNew = true
        }
        // at most daily, once a beacon answers (one that never does is never asked)
        val anyBeaconUp by remember { derivedStateOf { state.value.beacons.any { it.up } } }
        // derivedStateOf makes this re-key only when "any beacon up" flips, not on every beacon
        // change. The check time is saved before the check starts, so a check that fails or hangs
        // is not repeated within 86,400,000 ms, one day.
        LaunchedEffect(anyBeaconUp) {
            val now = System.currentTimeMillis()
            if (anyBeaconUp && now - prefs.value.lastUpdateCheck > 86_400_000L) {
                Settings.update { copy(lastUpdateCheck = now) }
                checkForUpdate(prefs)
            }
        }
        val hasRooms by remember { derivedStateOf { state.value.subscribed.isNotEmpty() } }
        // The one-time notes show only on the sky tab while no sky sheet covers them.
        if (tab.value == Tab.SKY && !ov.skySheetUp) OneTimeNotes(
            p, hasRooms, ov, showNearbyOffer, onEnableNearby, showNotifHint, onEnableNotifications,
            Modifier.align(Alignment.BottomCenter),
        )
        if (ov.showCfg) SettingsOverlay(engine, state, prefs, ov, onQuit)
        if (ov.showReach) ReachSheet(engine, state.value, p) { ov.showReach = false }
        ov.beaconFor?.let { url -> BeaconSheet(url, state.value.beacons.firstOrNull { it.url == url }, p) { ov.beaconFor = null } }
        if (ov.showPhrase) RecoveryPhraseSheet { ov.showPhrase = false }
        if (ov.showRestore) RestoreIdentitySheet(engine::restoreIdentity) { ov.showRestore = false }
        if (ov.showWhatsNew) WhatsNewSheet(changelog, p) {
            // Dismissing stores the newest changelog entry's tag as seen; an empty changelog
            // leaves the stored tag unchanged.
            changelog.firstOrNull()?.let { e -> Settings.update { copy(lastSeenTag = e.tag) } }
            ov.showWhatsNew = false
        }

        // Drawn last in the Box, above the voice HUD (72 dp) at 96 dp from the bottom, so the two
        // do not overlap.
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
