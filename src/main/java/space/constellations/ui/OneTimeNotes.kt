/*
 * Shows at most one onboarding card at the bottom of the sky, chosen by the first true branch of
 * the when. Most of the seen flags are read straight from Settings on each composition, and a
 * counter state forces a fresh read after any button marks one. The power note is different: it is
 * driven by ov.showPowerNote, which an effect raises once rooms exist and the app is not exempt
 * from battery optimisation. The notification and nearby hints only hide for a while when
 * dismissed. Their dismissal lives in remembered state for notifications and in Overlays for
 * nearby.
 */
package space.constellations.ui

import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import space.constellations.Changelog
import space.constellations.mesh.NetMode
import space.constellations.mesh.Prefs
import space.constellations.mesh.Settings

/** A sheet of the sky is up: the notes wait, so they never cover one. */
internal val Overlays.skySheetUp: Boolean
    get() = showCreate || showSearch || showSaved || showPeople || showRadar || showSwitcher || showRecents ||
        pasteInvite || showNodeSheet || manageMembers || showMembers || inviteFor != null || unlockNode != null ||
        skyActionNode != null || profilePerson != null

/**
 * The one-time notes, one at a time at the foot of the sky, in this order: welcome, how it
 * works, the relay notice, the power note, the swipe coach; then the hints MainActivity asks
 * for (notifications off, nearby radio off), which go away for this run when dismissed.
 */
@Composable
internal fun OneTimeNotes(
    p: Prefs,
    hasRooms: Boolean,
    ov: Overlays,
    showNearbyOffer: Boolean,
    onEnableNearby: () -> Unit,
    showNotifHint: Boolean,
    onEnableNotifications: () -> Unit,
    modifier: Modifier,
) {
    val ctx = LocalContext.current
    // the flags live in shared preferences, not in state: a mark bumps this to read them again
    val marks = remember { mutableStateOf(0) }
    // Dismissing the notification hint is only remembered here, so it comes back when this
    // composable enters composition again.
    val hintGone = remember { mutableStateOf(false) }
    // Wraps a button action so the mark runs first and then the counter rises. For example, "got
    // it" on the intro marks it, the counter goes from 0 to 1, and the next pass moves on to the
    // relay notice.
    fun done(mark: () -> Unit): () -> Unit = { mark(); marks.value++ }
    // Rechecked whenever hasRooms changes. A missing PowerManager counts as not exempt, because
    // the comparison is == true.
    val exempt = remember(hasRooms) { ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true }
    // Only ever raises the flag. The power-note buttons are what lower it.
    LaunchedEffect(hasRooms) { if (hasRooms && !exempt && !Settings.seenPowerNote()) ov.showPowerNote = true }
    // Reading the counter subscribes this composition to it. Without this read, done would not
    // cause the Settings flags to be read again.
    marks.value
    Box(modifier) {
        when {
            // The welcome card comes before everything else until it is acknowledged.
            !Settings.landedOnce() -> Note(
                "welcome", "no account and no number: this phone is who you are here. make a constellation, or open an invite.",
                "ok" to done {
                    // If the changelog has no entries, lastSeenTag keeps its stored value.
                    Settings.markLanded()
                    // a fresh install has nothing new to tell
                    Settings.update { copy(lastSeenTag = Changelog.read(ctx).firstOrNull()?.tag ?: lastSeenTag) }
                },
            )
            // Explains beacons and phone-to-phone hops once, after the welcome.
            !Settings.seenIntro() -> Note(
                "how it reaches people", "online, messages pass through relays called beacons; without internet they hop from phone to phone over the nearby radio.",
                "got it" to done(Settings::markIntroSeen),
            )
            // Only asked in online mode. Both answers mark the notice seen, and "stay local" also
            // switches the network mode via ConstellationsAppSetLocalMode.
            p.net == NetMode.ONLINE && !Settings.seenRelayNotice() -> Note(
                "beacons relay your messages", "a beacon sees when you talk and in which room, not what sealed rooms and whispers say. or stay local: nearby radio only.",
                "connect" to RelayNoticeConnectAction(done(Settings::markRelayNoticeSeen)),
                "stay local" to RelayNoticeLocalAction(done { Settings.update(ConstellationsAppSetLocalMode); Settings.markRelayNoticeSeen() }),
            )
            // Both answers mark the note seen and clear the overlay flag, so it doesn't return.
            // "allow" also runs the battery exemption request with this context.
            ov.showPowerNote -> Note(
                "keep messages arriving", "let constellations run in the background, or the phone may hold messages back while the screen is off.",
                "allow" to done { BatteryExemptionAction(emptyList(), ctx)(); Settings.markPowerNoteSeen(); ov.showPowerNote = false },
                "later" to done { Settings.markPowerNoteSeen(); ov.showPowerNote = false },
            )
            // Shown only once there is at least one room to swipe.
            hasRooms && !Settings.seenSwipeCoach() -> Note(
                null, "swipe a room right to pin it, left to archive it",
                "got it" to done(Settings::markSwipeCoachSeen),
            )
            // "turn on" marks nothing, so the hint stays until the caller stops asking for it.
            showNotifHint && !hintGone.value -> Note(
                null, "notifications are off: messages arrive without a sound",
                "turn on" to onEnableNotifications, "dismiss" to { hintGone.value = true },
            )
            // Dismissal is kept in Overlays, so it is shared with whoever owns ov.
            showNearbyOffer && !ov.nearbyDismissed -> Note(
                null, "the nearby radio is off: allow it to reach people without internet",
                "allow" to onEnableNearby, "not now" to { ov.nearbyDismissed = true },
            )
        }
    }
}

/** A small card; taps on it stay on it ([WelcomeNoOpAction]). */
@Composable
private fun Note(title: String?, body: String, vararg actions: Pair<String, () -> Unit>) {
    // The first padding is the outer margin, before clipping. The inner padding spaces the content
    // inside the border. A clickable with no indication takes taps without any ripple.
    Column(
        Modifier.fillMaxWidth().navigationBarsPadding().padding(Space.md)
            .clip(RoundedCornerShape(Radii.md)).background(bg2).border(1.dp, borderStrong, RoundedCornerShape(Radii.md))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = WelcomeNoOpAction)
            .padding(Space.md),
    ) {
        // Coaching lines pass a null title and show only the body.
        title?.let { Text(it, style = Type.channel) }
        Text(body, style = Type.metaProse)
        // Actions sit right-aligned with a small gap between them.
        Row(Modifier.fillMaxWidth().padding(top = Space.sm), horizontalArrangement = Arrangement.spacedBy(Space.sm, Alignment.End)) {
            // Buttons appear in the order the caller passes them.
            actions.forEach { (label, action) -> MiniAction(label, onClick = action) }
        }
    }
}
