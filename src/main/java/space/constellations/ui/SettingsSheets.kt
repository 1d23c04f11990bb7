/*
 * Bottom sheets opened from settings: the recovery phrase, restoring an identity from a phrase,
 * one beacon's status and key, reach, and the changelog. Each reads what it shows from Identity,
 * Prefs, GraphState or a BeaconInfo handed in. Each writes back through Settings or handler
 * objects and closes through onDismiss. The shared Buttons helper lays out each sheet's bottom row
 * from label and action pairs.
 */
package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import space.constellations.Changelog
import space.constellations.mesh.BeaconInfo
import space.constellations.mesh.GraphState
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NetMode
import space.constellations.mesh.Prefs
import space.constellations.mesh.Reach
import space.constellations.mesh.Settings

/**
 * Buttons appear in the order given, evenly spaced, under the sheet's content.
 */
@Composable
private fun Buttons(vararg b: Pair<String, () -> Unit>) =
    Row(Modifier.fillMaxWidth().padding(top = Space.md), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
        b.forEach { (label, action) -> SheetButton(label, action) }
    }

/** The 24 words of this identity, hidden until revealed; or why they can't be made. */
@Composable
internal fun RecoveryPhraseSheet(onDismiss: () -> Unit) {
    val clip = LocalClipboardManager.current
    val revealed = remember { mutableStateOf(false) }
    // Fetched once per showing of the sheet. An empty result selects the unavailable branch below.
    val phrase = remember { Identity.recoveryPhrase() }
    BottomSheet(onDismiss) {
        Text("recovery phrase", style = Type.header)
        Text("these words are who you are here: with them a new phone speaks as you. keep them where only you can read them.", style = Type.metaProse)
        if (phrase.isEmpty()) {
            // Identity.phraseStatus supplies the reason shown.
            Text("not available: ${Identity.phraseStatus()}", style = Type.metaProse.copy(color = warn), modifier = Modifier.padding(top = Space.md))
            Buttons("done" to onDismiss)
        } else {
            // The tile and the show/hide button both act on the same revealed state, so either one
            // changes what the tile shows.
            Text(
                if (recoveryPhraseRevealed(revealed)) phrase else "tap to reveal",
                style = Type.body,
                modifier = Modifier.padding(top = Space.md).fillMaxWidth().clip(RoundedCornerShape(Radii.sm)).background(bg3)
                    .clickable(onClick = RecoveryPhraseRevealAction(revealed)).padding(Space.md),
            )
            // The copy button is offered whether or not the words are revealed.
            Buttons(
                (if (recoveryPhraseRevealed(revealed)) "hide" else "show") to RecoveryPhraseToggleAction(revealed),
                "copy" to RecoveryPhraseCopyAction(clip, phrase),
                "done" to onDismiss,
            )
        }
    }
}

/** Type a phrase to take on its identity; a wrong one says so and keeps the text for mending. */
@Composable
internal fun RestoreIdentitySheet(onRestore: (String) -> Boolean, onDismiss: () -> Unit) {
    // The text, done flag and error live only while the sheet is shown.
    val text = remember { mutableStateOf("") }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    BottomSheet(onDismiss) {
        Text("restore from a phrase", style = Type.header)
        // After a successful restore, the form gives way to a confirmation showing the last six
        // characters of the device id.
        if (done.value) {
            Text("restored: this phone is …${Identity.deviceId.takeLast(6)} again", style = Type.metaProse)
            Buttons("done" to onDismiss)
        } else {
            Text("this phone takes on the identity the phrase holds; the one it has now is lost unless its phrase is kept.", style = Type.metaProse)
            // Edits go through RestoreIdentityTextAction, which is also given the error state.
            SheetField(restoreIdentityText(text), RestoreIdentityTextAction(text, error), label = "24 words")
            error.value?.let { Text(it, style = Type.metaProse.copy(color = danger)) }
            // The restore action is given onRestore, the text, and both the done and error states,
            // so it decides which of the two the sheet shows next.
            Buttons("restore" to RestoreIdentityRestoreAction(onRestore, text, done, error), "cancel" to onDismiss)
        }
    }
}

/** What a beacon says of itself, its key (pinned on first sight) and a warning when it changed. */
@Composable
internal fun BeaconSheet(url: String, b: BeaconInfo?, p: Prefs, onDismiss: () -> Unit) {
    val host = HostLabel(url).toString()
    BottomSheet(onDismiss) {
        // A missing beacon or an empty name falls back to the host label.
        Text(b?.name?.ifEmpty { null } ?: host, style = Type.header)
        Text(host, style = Type.meta)
        b?.motd?.takeIf { it.isNotEmpty() }?.let { Text(it, style = Type.metaProse) }
        // The up == true test also covers a null beacon, which reads "not reached".
        Text(
            if (b?.up == true) "up · ${b.rttMs ?: "…"} ms · ${b.peers.size} connected" else "not reached",
            style = Type.meta, modifier = Modifier.padding(top = Space.sm),
        )
        // Shows the fingerprint of the key pinned for this URL in Prefs, or "not seen yet" when
        // none is pinned.
        Text("key ${p.beaconKeys[url]?.let { Identity.fingerprint(it) } ?: "not seen yet"}", style = Type.meta)
        if (b?.keyChanged == true) {
            Text("its key changed since it was first seen: it may not be the same beacon.", style = Type.metaProse.copy(color = danger))
            // Trusting pins the key the beacon reports now.
            MiniAction("trust the new key", danger) { Settings.setBeaconKey(url, b.pubKey) }
        }
        // The home button toggles by passing the opposite of the current state.
        val home = url in p.homeBeacons
        Buttons(
            (if (home) "home ✓" else "make home") to { Settings.setHomeBeacon(url, !home) },
            "remove" to { Settings.removeBeacon(url); onDismiss() },
            "done" to onDismiss,
        )
    }
}

/** How this phone reaches people, and the messages still waiting for an answer. */
@Composable
internal fun ReachSheet(engine: MeshEngine, s: GraphState, p: Prefs, onDismiss: () -> Unit) {
    BottomSheet(onDismiss) {
        Text("reach", style = Type.header)
        Text(
            if (p.net == NetMode.ONLINE) "online: ${s.beacons.count { it.up }} of ${s.beacons.size} beacons up" else "local only: the nearby radio",
            style = Type.metaProse,
        )
        // One line per reach class, counting the people whose reach matches it.
        listOf(Reach.HERE, Reach.MESH, Reach.RELAY).forEach { r ->
            Text("${reachGlyph(r)} ${reachWord(r)}: ${s.people.count { it.reach == r }}", style = Type.meta.copy(color = reachColor(r)))
        }
        Text("${s.outbox} sent, waiting for an answer", style = Type.metaProse, modifier = Modifier.padding(top = Space.sm))
        Buttons("retry now" to ReachSheetRetryAction(engine), "done" to onDismiss)
    }
}

/** The changelog since the last tag seen, or the newest entry when nothing is new. */
@Composable
internal fun WhatsNewSheet(all: List<Changelog.Entry>, p: Prefs, onDismiss: () -> Unit) {
    BottomSheet(onDismiss) {
        Text("what's new", style = Type.header)
        // An empty result from Changelog.since falls back to the list's first entry, and an empty
        // list shows no entries at all.
        Changelog.since(all, p.lastSeenTag).ifEmpty { all.take(1) }.forEach { e ->
            Text(e.tag, style = Type.label, modifier = Modifier.padding(top = Space.sm))
            e.lines.forEach { Text("· $it", style = Type.metaProse) }
        }
        Buttons("ok" to onDismiss)
    }
}
