/*
 * Draws the people-related bottom sheets, each shown while its Overlays flag is set. The radar
 * lists everyone not lost, sorted by reach and then name. The people list wraps everyone as an
 * Acquaintance and sorts them with nested last-seen, nearby and verified comparators. Tapping any
 * line sets ov.profilePerson, which opens your own editable profile when the id is yours and
 * someone else's profile otherwise. Clearing ov.profilePerson closes the profile. Changes go out
 * through MeshEngine or Settings.
 */
package space.constellations.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import space.constellations.mesh.AcquaintanceLastSeenComparator
import space.constellations.mesh.AcquaintanceNearbyComparator
import space.constellations.mesh.AcquaintanceVerifiedComparator
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Person
import space.constellations.mesh.Prefs
import space.constellations.mesh.Reach
import space.constellations.mesh.Settings
import space.constellations.mesh.setVerified
import space.constellations.mesh.textChannelOf
import space.constellations.mesh.trustNewKey

/** The sheets about people: the radar, the people you have met, and a profile (yours or theirs). */
@Composable
internal fun PeopleSheets(engine: MeshEngine, state: State<GraphState>, prefs: State<Prefs>, ov: Overlays, tab: MutableState<Tab>) {
    // One snapshot per composition. Reading state.value makes the sheets redraw when the graph
    // changes.
    val s = state.value
    if (ov.showRadar) BottomSheet({ ov.showRadar = false }) {
        Text("radar", style = Type.header)
        // LOST people are left out. The rest sort by the Reach enum's declaration order, then by
        // name.
        val near = s.people.filter { it.reach != Reach.LOST }
            .sortedWith(compareBy<Person> { it.reach.ordinal }.then(PersonNameComparator()))
        // An empty radar shows a single line instead of a list.
        if (near.isEmpty()) Text("nobody in reach", style = Type.metaProse, modifier = Modifier.padding(vertical = Space.md))
        // Opening a profile leaves the radar open underneath.
        near.forEach { who -> PersonLine(who, "${reachGlyph(who.reach)} ${reachWord(who.reach)}", s) { ov.profilePerson = who } }
    }
    if (ov.showPeople) BottomSheet({ ov.showPeople = false }) {
        Text("people", style = Type.header)
        // Nearby means reach HERE or MESH. Verified means the id is in s.verified.
        val met = s.people.map { MeshEngine.Acquaintance(it, it.deviceId in s.verified, it.reach == Reach.HERE || it.reach == Reach.MESH, it.lastSeen) }
            .sortedWith(AcquaintanceLastSeenComparator(AcquaintanceNearbyComparator(AcquaintanceVerifiedComparator())))
        // With no people the sheet shows a placeholder line.
        if (met.isEmpty()) Text("nobody met yet", style = Type.metaProse, modifier = Modifier.padding(vertical = Space.md))
        // Each line shows the reach word only, without the glyph used on the radar.
        met.forEach { a -> PersonLine(a.person, reachWord(a.person.reach), s) { ov.profilePerson = a.person } }
    }
    ov.profilePerson?.let { who ->
        if (who.deviceId == s.self.deviceId) OwnProfile(engine, s, prefs.value, ov)
        else Profile(engine, s.people.firstOrNull { it.deviceId == who.deviceId } ?: who, state, prefs, ov, tab)
    }
}

/** A person in a list: their sigil, name (✓ when verified) and a line under it. */
@Composable
private fun PersonLine(who: Person, sub: String, s: GraphState, onClick: () -> Unit) {
    // The row is at least the touch-target height, so short names still get a full-size tap area.
    Row(
        Modifier.fillMaxWidth().heightIn(min = Dims.touch).clickable(onClick = onClick).padding(vertical = Space.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The sigil is drawn from the device id alone.
        Sigil(who.deviceId, 28.dp)
        Spacer(Modifier.width(Space.md))
        Column(Modifier.weight(1f)) {
            // The check mark comes from s.verified, the same set the profile reads.
            Text(who.name + if (who.deviceId in s.verified) " ✓" else "", style = Type.channel)
            Text(sub, style = Type.metaProse.copy(color = textLo))
        }
    }
}

/** Keyboard actions run from a button: there is no default action to fall back on. */
private object ButtonKeyboardScope : KeyboardActionScope {
    /**
     * A no-op, so a keyboard action that expects a scope can be called from a button.
     */
    override fun defaultKeyboardAction(imeAction: ImeAction) = Unit
}

/** Your name, status and personality tags, as your presence announces them. */
@Composable
private fun OwnProfile(engine: MeshEngine, s: GraphState, p: Prefs, ov: Overlays) {
    // These fields are remembered without a key. They keep your edits even if the graph later
    // announces a different name or status.
    val name = remember { mutableStateOf(s.self.name) }
    val status = remember { mutableStateOf(s.self.status) }
    // Tags are edited as one space-separated string.
    val tags = remember { mutableStateOf(p.personalityTags.joinToString(" ")) }
    val saveName: (String) -> Unit = { engine.setName(it) }
    // saveAll is given the name and status setters, the closer and both edit states.
    val saveAll = ProfileSheetSaveAllAction(saveName, { engine.setStatus(it) }, { ov.profilePerson = null }, name, status)
    BottomSheet({ ov.profilePerson = null }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Sigil(s.self.deviceId, 48.dp)
            Spacer(Modifier.width(Space.md))
            Text("your profile", style = Type.header)
        }
        Text("NAME", style = Type.label, modifier = Modifier.padding(top = Space.md))
        // Pressing done in the name field saves only the name.
        TextInput(name.value, ProfileSheetNameInputAction(name), "your name", onDone = ProfileSheetNameSubmitAction(saveName, name))
        Text("STATUS", style = Type.label, modifier = Modifier.padding(top = Space.md))
        // Pressing done in the status field runs saveAll, just like the save button.
        TextInput(status.value, ProfileSheetStatusInputAction(status), "what you're up to", onDone = saveAll)
        Text("TAGS", style = Type.label, modifier = Modifier.padding(top = Space.md))
        TextInput(tags.value, TagsTextChange(tags), "up to eight words about you")
        // The button passes ButtonKeyboardScope because saveAll expects a keyboard scope.
        Row(Modifier.padding(top = Space.md)) { SheetButton("save") { saveAll(ButtonKeyboardScope) } }
    }
}

/** Someone else: what they announce, what you keep of them, and what you can do about them. */
@Composable
private fun Profile(engine: MeshEngine, who: Person, state: State<GraphState>, prefs: State<Prefs>, ov: Overlays, tab: MutableState<Tab>) {
    val s = state.value
    val id = who.deviceId
    // Clearing profilePerson is what removes this sheet.
    val close = { ov.profilePerson = null }
    // going somewhere with them closes the list the profile was opened from as well
    val leave = { close(); ov.showPeople = false; ov.showRadar = false }
    // Keyed on the id, so opening another person reloads their saved nickname, or "" if none is
    // saved.
    var nick by remember(id) { mutableStateOf(prefs.value.nicknames[id].orEmpty()) }
    // The note is keyed on the id as well, so it reloads per person.
    var note by remember(id) { mutableStateOf(prefs.value.notes[id].orEmpty()) }
    // Built once per composition from the engine, view, state and tab. It is used by the room
    // button below.
    val enter = SelectNodeById(engine, ov, LocalView.current, state, prefs, tab)
    BottomSheet(close) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Sigil(id, 48.dp)
            Spacer(Modifier.width(Space.md))
            Column {
                Text(who.name + if (id in s.verified) " ✓" else "", style = Type.header)
                Text("${reachGlyph(who.reach)} ${reachWord(who.reach)}", style = Type.meta.copy(color = reachColor(who.reach)))
            }
        }
        // An empty status is not shown at all.
        if (who.status.isNotEmpty()) Text(who.status, style = Type.metaProse, modifier = Modifier.padding(top = Space.sm))
        // Only a non-empty tag list is shown, joined with " · ".
        s.tags[id]?.takeIf { it.isNotEmpty() }?.let { Text(it.joinToString(" · "), style = Type.meta, modifier = Modifier.padding(top = Space.xs)) }
        // While this id is flagged for a changed key, the warning stays visible and the trust
        // button calls engine.trustNewKey.
        if (id in s.keyChanged) {
            Text("⚠ they now sign with another key: trust it only if you know why", style = Type.metaProse.copy(color = warn),
                modifier = Modifier.padding(top = Space.md))
            Row(Modifier.padding(top = Space.sm)) { SheetButton("trust new key", ProfileSheetTrustKeyAction { engine.trustNewKey(id) }) }
        }
        Row(Modifier.padding(top = Space.md), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
            // The lists close first, then the direct-message room opens and the tab switches to
            // chat.
            SheetButton("whisper") {
                leave(); engine.openChannel(textChannelOf(engine.dmRoomOf(id))); tab.value = Tab.CHAT
            }
            // The toggle receives the current verified flag and writes its result through
            // engine.setVerified.
            SheetButton(if (id in s.verified) "verified ✓" else "verify", ProfileSheetVerifyToggleAction({ engine.setVerified(id, it) }, id in s.verified))
            // The blocked state is read from Settings on each composition, so the label flips
            // after a toggle causes a redraw.
            SheetButton(if (Settings.isBlocked(id)) "unblock" else "block", BlockedToggleAction(id))
        }
        // the room they are in, when this phone knows it
        s.nodes.firstOrNull { it.id == who.joinedNodeId }?.let { n ->
            Row(Modifier.padding(top = Space.sm)) { SheetButton("in ${n.name}", ProfileSheetOpenRoomAction({ leave(); enter(it) }, n)) }
        }
        // The nickname is saved when done is pressed in this field.
        Text("NICKNAME", style = Type.label, modifier = Modifier.padding(top = Space.md))
        TextInput(nick, { nick = it }, "what you call them") { Settings.setNickname(id, nick) }
        Text("NOTE", style = Type.label, modifier = Modifier.padding(top = Space.md))
        // The note is saved when done is pressed in this field.
        TextInput(note, { note = it }, "only you see this") { Settings.setNote(id, note) }
        Row(Modifier.padding(top = Space.md)) {
            // Saves both fields, then closes only the profile.
            SheetButton("save") { Settings.setNickname(id, nick); Settings.setNote(id, note); close() }
        }
    }
}
