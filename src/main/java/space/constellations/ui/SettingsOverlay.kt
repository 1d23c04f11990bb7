/*
 * Shows the full-screen settings overlay: a list of section names, and for the chosen section its
 * rows. Each row is a SettingRow whose tap runs a handler object. The open section is local state
 * held in SettingsOverlay, while every value shown is read from Prefs and GraphState at each
 * composition, so the rows follow whatever Prefs holds. Choice rows cycle through fixed lists with
 * next. The notifications, network, admin and about sections have their own row composables. Back
 * and the close button clear Overlays.showCfg.
 */
package space.constellations.ui

import android.os.PowerManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import space.constellations.Updates
import space.constellations.mesh.AdminNodeNameComparator
import space.constellations.mesh.DmPolicy
import space.constellations.mesh.GraphState
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NetMode
import space.constellations.mesh.NotifLevel
import space.constellations.mesh.Phos
import space.constellations.mesh.Prefs
import space.constellations.mesh.Settings

/** Text sizes offered; the theme keeps any scale within 0.85..1.4. */
private val SCALES = listOf(0.85f, 1f, 1.15f, 1.3f)
/** Media budgets offered, in MB. */
private val BUDGETS = listOf(64, 128, 256, 512, 1024)
/**
 * These strings double as the labels matched in SettingsOverlay's when, so a renamed entry has to
 * be renamed there too. Otherwise its section opens with a title and no rows.
 */
private val SECTIONS = listOf("look", "chat & sound", "privacy", "notifications", "network", "storage", "identity", "admin", "about")

/** A choice row steps to the next choice on each tap, wrapping; an unknown current value starts at the first. */
private fun next(current: Int, count: Int) = (current + 1) % count
/**
 * Boolean rows show "on" or "off".
 */
private fun onOff(b: Boolean) = if (b) "on" else "off"
/**
 * Turns minutes past midnight into 24-hour "HH:MM": 90 gives "01:30" and 1380 gives "23:00".
 */
private fun hhmm(minutes: Int) = "%02d:%02d".format(minutes / 60, minutes % 60)

/**
 * The settings overlay: a list of sections ([SelectSectionAction]); a section shows its rows, each
 * joined to its handler, and "‹" goes back ([ClearSectionAction]). Back closes a section, then
 * the overlay.
 */
@Composable
internal fun SettingsOverlay(engine: MeshEngine, state: State<GraphState>, prefs: State<Prefs>, ov: Overlays, onQuit: () -> Unit) {
    // Null means the section list; otherwise it holds the name of the open section. Because it is
    // remembered here, it is lost when the overlay leaves composition, and the overlay reopens on
    // the list.
    val section = remember { mutableStateOf<String?>(null) }
    // Back steps out one level: from a section to the list, then from the list out of the overlay.
    BackHandler { if (section.value != null) ClearSectionAction(section)() else ov.showCfg = false }
    // The whole overlay scrolls as one column, section rows and the extras below them alike.
    Column(
        Modifier.fillMaxSize().background(bg0)
            // taps on the overlay never reach the sky under it
            .clickable(remember { MutableInteractionSource() }, indication = null) {}
            .statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = Space.lg, vertical = Space.md),
    ) {
        // The back arrow appears only inside a section. The title shows the section name, or
        // "settings" on the list.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            if (section.value != null) MiniAction("‹", onClick = ClearSectionAction(section))
            Text(section.value ?: "settings", style = Type.display, modifier = Modifier.weight(1f))
            MiniAction("✕") { ov.showCfg = false }
        }
        // Read here rather than remembered, so each recomposition shows current values.
        val p = prefs.value
        val s = state.value
        // Choice rows step with next. Text size at 115% is index 2 in SCALES and steps to 130%,
        // and 130% wraps to 85%. A scale not in SCALES has index -1 and steps to 85%. Budgets and
        // the enum choices step the same way.
        when (section.value) {
            // Each entry in the list shows "›" and opens its section.
            null -> SECTIONS.forEach { SettingRowView(SettingRow(it, "›", SelectSectionAction(it, section))) }
            "look" -> Rows(
                SettingRow("palette", p.palette.key) { SetPhosAction(Phos.entries)(next(p.palette.ordinal, Phos.entries.size)) },
                SettingRow("night ground", onOff(p.nightGround), ToggleNightGroundAction),
                SettingRow("text size", "${(p.textScale * 100).roundToInt()}%") { SetScaleAction(SCALES)(next(SCALES.indexOf(p.textScale), SCALES.size)) },
                SettingRow("scanlines", onOff(p.scanlines), ScanlinesToggleAction),
                SettingRow("reduce motion", onOff(p.reduceMotion), ReduceMotionToggleAction),
                SettingRow("compact", onOff(p.compact), ToggleCompactAction),
                SettingRow("12-hour clock", onOff(p.hour12), ToggleHour12Action),
                SettingRow("map follows the open room", onOff(p.skyFollows), ToggleSkyFollowsAction),
                SettingRow("low power", onOff(p.lowPower), LowPowerToggleAction),
            )
            "chat & sound" -> Rows(
                SettingRow("enter sends", onOff(p.enterSends), ToggleEnterSendsAction),
                SettingRow("live typing", onOff(p.liveTyping), ToggleLiveTypingAction),
                SettingRow("sound", onOff(p.sound), SoundToggleAction),
                SettingRow("haptics", onOff(p.haptics), HapticsToggleAction),
                SettingRow("signature tones", onOff(p.signatureTones), ToggleSignatureTonesAction),
                SettingRow("play my tone", "▶", PlaySignatureAction(LocalContext.current, engine)),
                SettingRow("voice on the speaker", onOff(p.speakerDefault), SpeakerDefaultToggleAction),
            )
            "privacy" -> Rows(
                SettingRow("secure screen", onOff(p.secureScreen), SecureScreenAction),
                SettingRow("hide message previews", onOff(p.hidePreviews), HidePreviewsAction),
                SettingRow("list my constellations", onOff(p.listPublicly), ListPubliclyToggleAction),
                SettingRow("who may whisper me", p.dmPolicy.key) { DmPolicySelect(DmPolicy.entries)(next(p.dmPolicy.ordinal, DmPolicy.entries.size)) },
            )
            "notifications" -> NotificationRows(engine, p)
            "network" -> NetworkRows(s, p, ov)
            "storage" -> {
                // Remembered inside this branch, so leaving the storage section forgets it and a
                // later visit starts unconfirmed. The row reads "tap again to clear" while
                // confirmClearValue reports it as set.
                val confirm = remember { mutableStateOf(false) }
                Rows(
                    SettingRow("media budget", "${p.mediaBudgetMb} MB") { BudgetChangeHandler(BUDGETS)(next(BUDGETS.indexOf(p.mediaBudgetMb), BUDGETS.size)) },
                    SettingRow("clear media", if (confirmClearValue(confirm)) "tap again to clear" else "", ConfirmClearMediaAction(engine, confirm)),
                    SettingRow("unpin all rooms", "${p.pinnedRooms.size} pinned") { Settings.update(EmptyPrefsSetTransform) },
                )
            }
            "identity" -> {
                // Both rows open their sheets through handlers given Overlays.
                Rows(
                    SettingRow("recovery phrase", "›", RecoveryPhraseClick(ShowPhrase(ov))),
                    SettingRow("restore from a phrase", "›", RestoreIdentityClick(ShowRestore(ov))),
                )
                // Seeded once from personalityTags joined by spaces. Later changes to Prefs do not
                // rewrite the text while this section stays open.
                val tags = remember { mutableStateOf(p.personalityTags.joinToString(" ")) }
                // Edits go through TagsTextChange, which is given the same state holder.
                SheetField(tags.value, TagsTextChange(tags), label = "about you: up to eight words")
            }
            "admin" -> AdminRows(engine, s, p)
            "about" -> AboutRows(prefs, ov, onQuit)
        }
    }
}

/**
 * Notification rows, plus the rows that lead to system pages.
 */
@Composable
private fun NotificationRows(engine: MeshEngine, p: Prefs) {
    val ctx = LocalContext.current
    // Fetched once per composition of these rows.
    val pm = remember { ctx.getSystemService(PowerManager::class.java)!! }
    // Seeded from the power manager at first composition; the poller below is given this state to
    // update.
    val exempt = remember { mutableStateOf(pm.isIgnoringBatteryOptimizations(ctx.packageName)) }
    // Keyed on Unit, so polling starts once when these rows appear, and its coroutine is cancelled
    // when they leave.
    LaunchedEffect(Unit) { BatteryExemptionPoller(pm, ctx, exempt).poll() }
    val levels = NotifLevel.entries
    // Quiet hours count as on only when both ends are zero or more; a negative value at either end
    // means off. For example, 1320 to 420 shows "22:00–07:00".
    val quiet = p.quietFrom >= 0 && p.quietTo >= 0
    // The override count adds up the entries in notifAll, mentionsOnly and muted. The quiet-hours
    // handler is told whether quiet hours are on now.
    Rows(
        SettingRow("notify me of", when (p.notifDefault) { NotifLevel.ALL -> "every message"; NotifLevel.MENTIONS -> "mentions"; NotifLevel.NONE -> "whispers only" }) {
            SetNotifDefaultAction(levels)(next(p.notifDefault.ordinal, levels.size))
        },
        SettingRow("reset rooms' own levels", "${(p.notifAll + p.mentionsOnly + p.muted).size} set", ClearNotifOverridesAction),
        SettingRow("quiet hours", if (quiet) "${hhmm(p.quietFrom)}–${hhmm(p.quietTo)}" else "off", QuietHoursAction(quiet)),
    )
    // The hour steppers only exist while quiet hours are on.
    if (quiet) {
        Stepper("quiet from", hhmm(p.quietFrom), QuietFromMinusAction, QuietFromPlusAction)
        Stepper("quiet until", hhmm(p.quietTo), QuietToMinusAction, QuietToPlusAction)
    }
    // the system's pages: their handlers are handed the rows they sit among
    val system = ArrayList<SettingRow>()
    // The two system-page handlers hold this same list, which is filled before any tap can happen,
    // so they see all three rows when run.
    system += SettingRow("send a test notification", "", TestNotificationAction(engine))
    system += SettingRow("connection notification", "system ›", ChannelSettingsAction(system, ctx))
    // Shows the exempt state as last set, either at first composition or by the poller.
    system += SettingRow("run in the background", if (exempt.value) "allowed" else "battery optimised", BatteryExemptionAction(system, ctx))
    // Spread into Rows' vararg and drawn in insertion order.
    Rows(*system.toTypedArray())
}

/** Net mode, reach, and the beacons: each opens its sheet ([Overlays.beaconFor]); a new one is added by URL. */
@Composable
private fun NetworkRows(s: GraphState, p: Prefs, ov: Overlays) {
    // The connection row passes NetModeSelect 0 when online and 1 otherwise. The reach row shows
    // the outbox count.
    Rows(
        SettingRow("connection", if (p.net == NetMode.ONLINE) "online" else "local only") { NetModeSelect(if (p.net == NetMode.ONLINE) 0 else 1) },
        SettingRow("reach", "${s.outbox} waiting", ReachClick { ov.showReach = true }),
    )
    Text("beacons", style = Type.label, modifier = Modifier.padding(top = Space.md))
    // Beacons are listed in the order of p.beacons, and each one's live status is looked up in
    // GraphState by exact URL.
    p.beacons.forEach { url ->
        val b = s.beacons.firstOrNull { it.url == url }
        // The checks run in order, so a missing or down beacon reads "not reached" even if its key
        // changed. An up beacon with a changed key reads "key changed". Otherwise the row shows
        // its round-trip time, or "…" while none is known, for example "up · 42 ms".
        val word = when {
            b == null || !b.up -> "not reached"
            b.keyChanged -> "key changed"
            else -> "up · ${b.rttMs ?: "…"} ms"
        }
        // Home beacons get " ⌂" after the host label. Tapping sets beaconFor, which opens that
        // beacon's sheet.
        SettingRowView(SettingRow(HostLabel(url).toString() + if (url in p.homeBeacons) " ⌂" else "", word) { ov.beaconFor = url })
    }
    // Done adds the typed URL through Settings, then empties the field.
    val add = remember { mutableStateOf("") }
    SheetField(add.value, { add.value = it }, "ws://host:port/mesh") { Settings.addBeacon(add.value); add.value = "" }
}

@Composable
private fun AdminRows(engine: MeshEngine, s: GraphState, p: Prefs) {
    // A message slot that the admin actions are handed; it is shown under the rows only when
    // non-empty.
    val note = remember { mutableStateOf("") }
    // Built on each composition. The same pairs feed the copy action and the lines printed at the
    // end.
    val diag = listOf(
        "id" to engine.diagMyId(),
        "build" to "v125",
        "mode" to p.net.key,
        "beacons" to s.beacons.joinToString { "${HostLabel(it.url)} ${if (it.up) "up" else "down"}" },
        "people" to s.people.joinToString(transform = PersonDiagnosticFormatter),
        "rooms" to "${s.subscribed.size} joined, ${s.nodes.size} known",
        "outbox" to s.outbox.toString(),
        "phrase" to Identity.phraseStatus(),
    )
    Rows(
        SettingRow("reset trust in keys", "", AdminResetTrustAction(engine, note)),
        SettingRow("clear the outbox", "${s.outbox}", ClearOutboxAction(engine, note)),
        SettingRow("wipe all history", "", WipeHistoryAction(engine, note)),
        SettingRow("copy diagnostics", "⧉", CopyDiagnosticsAction(LocalClipboardManager.current, diag)),
    )
    if (note.value.isNotEmpty()) Text(note.value, style = Type.meta.copy(color = accent))
    Text("delete a constellation from this phone", style = Type.label, modifier = Modifier.padding(top = Space.md))
    // Every known node is listed, joined or not, in the order AdminNodeNameComparator gives.
    s.nodes.sortedWith(AdminNodeNameComparator()).forEach { n ->
        Row(Modifier.fillMaxWidth().padding(vertical = Space.xxs), verticalAlignment = Alignment.CenterVertically) {
            Text(n.name, style = Type.body, modifier = Modifier.weight(1f))
            MiniAction("delete", danger, DeleteNodeAction(engine, n, note))
        }
    }
    // One line per diagnostics pair, formatted by DiagnosticLineFormatter.
    diag.forEach { Text(DiagnosticLineFormatter(it).toString(), style = Type.meta, modifier = Modifier.padding(top = Space.xxs)) }
}

/** Update (check, then download once one is offered), what's new, quit. */
@Composable
private fun AboutRows(prefs: State<Prefs>, ov: Overlays, onQuit: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so the row's label follows each change of the Updates state.
    val u = Updates.state.collectAsState().value
    // The tap decides from the state in effect when the row was drawn: Available downloads that
    // offer, and every other state starts a check. Both run in a coroutine of this composition's
    // scope.
    Rows(
        // a tap checks the beacons, or downloads the build one of them offers
        SettingRow(
            "updates",
            when (u) {
                // Available shows the offered tag, and Failed shows its reason.
                Updates.State.Idle -> "v125 · check"
                Updates.State.Checking -> "checking…"
                Updates.State.Current -> "up to date"
                is Updates.State.Available -> "download ${u.info.tag}"
                Updates.State.Downloading -> "downloading…"
                is Updates.State.Failed -> u.why
            },
        ) { scope.launch { if (u is Updates.State.Available) downloadUpdate(ctx, u) else checkForUpdate(prefs) } },
        SettingRow("what's new", "›") { ov.showWhatsNew = true },
        SettingRow("quit", "stops the connection", QuitClick(onQuit)),
    )
}

/**
 * Draws the given rows in order, each through SettingRowView.
 */
@Composable
private fun Rows(vararg rows: SettingRow) = rows.forEach { SettingRowView(it) }

/** One row: what it sets on the left, its value on the right; the whole row is the tap target. */
@Composable
internal fun SettingRowView(r: SettingRow) {
    // The row is at least the touch height tall.
    Row(
        Modifier.fillMaxWidth().heightIn(min = Dims.touch).clickable(onClick = r.onClick).padding(vertical = Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(r.label, style = Type.body, modifier = Modifier.weight(1f))
        Text(r.value, style = Type.meta.copy(color = accent))
    }
}

/** A time with an hour earlier and later on either side. */
@Composable
private fun Stepper(label: String, value: String, minus: () -> Unit, plus: () -> Unit) {
    // The minus and plus handlers go straight to the buttons; this only draws the label, with the
    // value between the two buttons.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        Text(label, style = Type.body, modifier = Modifier.weight(1f))
        MiniAction("−", onClick = minus)
        Text(value, style = Type.meta.copy(color = accent))
        MiniAction("+", onClick = plus)
    }
}
