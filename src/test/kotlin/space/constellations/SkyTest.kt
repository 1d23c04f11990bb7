/*
 * Robolectric tests that start a local beacon and the app's mesh engine, connect scripted peers to
 * that beacon, then launch MainActivity and drive it through Compose semantics. They check the
 * sky's ordering and swipes, the map, sealed rooms, the switcher and recents, invite links, the
 * people and radar lists, profile presence, blocking and trusting a changed key. `up` brings the
 * beacon online, starts the engine and waits for it to report a beacon up. Each test then adds
 * peers and activities, which `down` tears down in the same pass. The helpers build peer payloads
 * (`chat`, `nodeOf`) and read the screen the way `Ui` cannot. `settle` forces a layout, `find`
 * takes the last exact text match, `press` climbs to an ancestor with an action, `swipe` sends raw
 * touches, and `rows` orders texts by their top edge.
 */
package space.constellations

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import space.constellations.beacon.Beacon
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NodeCrypto
import space.constellations.mesh.Protocol
import space.constellations.mesh.Settings
import space.constellations.mesh.textChannelOf

/** The sky, the map, switching rooms, invites and people, driven through the screen with test phones on a beacon. */
@RunWith(RobolectricTestRunner::class)
class SkyTest {
    /**
     * Looked up on every access, so it is always the application Robolectric set up for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var beacon: Beacon
    private lateinit var engine: MeshEngine
    private lateinit var act: MainActivity
    /**
     * A new wrapper on every access, so it always drives whichever activity `launch` stored last
     * in `act`.
     */
    private val ui get() = Ui(act)
    /**
     * Every peer and controller is recorded here so that `down` can close or destroy it, whichever
     * test made it.
     */
    private val peers = mutableListOf<Peer>()
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * The tests below send through peers and expect the engine to relay, so they start only once
     * the engine reports at least one beacon up.
     */
    @Before fun up() {
        beacon = Fresh.online(app)
        engine = Engine.get(app).apply { start() }
        until(what = "beacon up") { engine.state.value.beacons.any { it.up } }
    }

    // each screen goes at the end: a composition left behind would run on into the next test
    @After fun down() { launched.forEach { it.pause().stop().destroy() }; peers.forEach { it.close() }; engine.stop(); beacon.stop() }

    /**
     * Announces presence at once, so the engine knows the peer before the test sends anything as
     * it.
     */
    private fun peer(name: String) = Peer(beacon.url, name).also { peers += it; it.presence() }

    /**
     * `setup()` takes the activity through create, start and resume, and the 300 ms idle runs what
     * that scheduled on the main looper.
     */
    private fun launch(intent: Intent? = null) {
        act = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched += it }.get()
        ui.idle(300)
    }

    /**
     * A chat on the node's text channel with a fresh random id, the current time and the peer's
     * name, sent as the peer.
     */
    private fun chat(p: Peer, nodeId: String, text: String) =
        p.send(Protocol.T_CHAT, JSONObject().put("nodeId", nodeId).put("channelId", textChannelOf(nodeId))
            .put("id", java.util.UUID.randomUUID().toString()).put("text", text).put("ts", System.currentTimeMillis()).put("name", p.name))

    /**
     * A node record owned by the sending peer. A higher `epoch` lets a later record replace it, as
     * the sealed test does with epoch 2.
     */
    private fun nodeOf(p: Peer, id: String, name: String, epoch: Int = 1) =
        JSONObject().put("nodeId", id).put("node", JSONObject().put("id", id).put("name", name).put("owner", p.id).put("epoch", epoch))

    // What Ui leaves out: the last of several same texts (a sheet over the sky), long presses and swipes.
    private fun root(v: View = act.window.decorView): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /**
     * Unmerged, so each text is its own node; with no Compose root found the list is empty.
     */
    private fun semantics() = root()?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()

    /**
     * Nothing draws here, and Compose lays out changed content (new rows of a lazy list, what a
     * BoxWithConstraints holds) when the view draws: lay it out, then read the screen.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun settle() { root()?.measureAndLayoutForTest(); ui.idle() }

    /**
     * Lays out first, so rows or sheets added since the last frame are counted.
     */
    private fun has(text: String) = settle().let { ui.has(text) }

    /**
     * `last` throws NoSuchElementException when no node shows exactly this text; partial matches
     * never count.
     */
    private fun find(text: String) =
        semantics().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { t -> t.text } == text }

    /**
     * Climbs from the text's node to the nearest ancestor holding the action; the `!!` fails the
     * test when no ancestor has one.
     */
    private fun press(text: String, key: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>> = SemanticsActions.OnClick) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(key) == null) n = n.parent
        n!!.config[key].action!!.invoke(); ui.idle()
    }

    /**
     * Drags horizontally through the row's vertical centre, starting from the middle of the
     * window.
     */
    private fun swipe(text: String, dx: Float) {
        val y = find(text).boundsInWindow.center.y
        val x = act.window.decorView.width / 2f
        val t0 = SystemClock.uptimeMillis()
        fun ev(action: Int, i: Int) {
            // Step i is sent at t0 + 16·i ms and x + dx·i/10, so with dx = 200 the finger ends 200
            // px from where it started after 160 ms.
            act.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 16L, action, x + dx * i / 10, y, 0))
            ui.idle(16)
        }
        // One down, ten moves and an up at the final position: 12 events in all.
        ev(MotionEvent.ACTION_DOWN, 0); (1..10).forEach { ev(MotionEvent.ACTION_MOVE, it) }; ev(MotionEvent.ACTION_UP, 10)
        // The 400 ms lets a swipe's animation and its follow-up (pin, archive, snackbar) finish
        // before the screen is read.
        ui.idle(400); settle()
    }

    /**
     * Drops the pinned mark "▴ " and the verified mark " ✓" before matching, so "▴ charlie" and
     * "cy ✓" match "charlie" and "cy"; the callers still get the marked text back.
     */
    private fun named(text: String, names: Array<out String>) = text.removePrefix("▴ ").removeSuffix(" ✓") in names

    /** The rooms of the sky as they stand on screen, top to bottom (a lazy list composes in its own order). */
    private fun rows(vararg names: String) = settle().let { semantics() }.mapNotNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }?.takeIf { named(it, names) }?.let { it to n.boundsInWindow.top }
    }.sortedBy { it.second }.map { it.first }

    /** The names a sheet lists under its [title]. */
    private fun listed(title: String, vararg names: String) = ui.texts().dropWhile { it != title }.filter { named(it, names) }

    /**
     * Three rooms, one of them with one unread message. A right swipe pins, a left swipe archives,
     * and the undo and the archived list bring rooms back.
     */
    @Test
    fun skyOrdersPinnedThenUnreadAndSwipesPinAndArchiveWithUndo() {
        // Created without persistence; the third room is only needed as a row, so its value is
        // dropped.
        val (a, b, _) = listOf("alpha", "bravo", "charlie").map { engine.createNode(it, persistent = false) }
        chat(peer("peer"), b.id, "news")
        until(what = "unread") { engine.nodeUnreadCount(b.id) == 1 && engine.nodeUnreadCount(a.id) == 0 }
        launch()
        // The room with an unread message sorts ahead of the two without.
        assertEquals(listOf("bravo", "alpha", "charlie"), rows("alpha", "bravo", "charlie"))
        swipe("charlie", 200f)
        // A pin outranks unread: charlie moves above bravo and shows the pin mark.
        assertEquals(listOf("▴ charlie", "bravo", "alpha"), rows("alpha", "bravo", "charlie"))
        swipe("alpha", -200f)
        assertEquals(listOf("▴ charlie", "bravo"), rows("alpha", "bravo", "charlie"))
        // The failure message lists every text on screen.
        assertTrue(ui.texts().toString(), ui.has("archived alpha") && ui.has("archived (1)"))
        ui.tap("undo")
        assertEquals(listOf("▴ charlie", "bravo", "alpha"), rows("alpha", "bravo", "charlie"))
        // the archived list, and a long press's actions
        swipe("bravo", -200f); ui.tap("archived (1)")
        // Once the archived view is open, only the archived room is among the names sought.
        assertEquals(listOf("bravo"), rows("alpha", "bravo", "charlie"))
        // The long press opens the room's actions, and "unarchive" is pressed from them.
        press("bravo", SemanticsActions.OnLongClick); press("unarchive")
        assertFalse(b.id in Settings.flow.value.archivedRooms)
    }

    @Test
    fun mapShowsAPeersListedNodeAndEnteringJoinsIt() {
        // a map in motion asks for a frame after every frame, which Robolectric's clock never idles past
        Settings.update { copy(reduceMotion = true) }
        // The peer only reports activity in a node, so the engine lists "lighthouse" without being
        // subscribed to it.
        val p = peer("owner")
        p.send(Protocol.T_NODE_ACTIVITY, nodeOf(p, "n-listed", "lighthouse"))
        until(what = "listed node") { engine.state.value.nodes.any { it.id == "n-listed" } }
        launch(); ui.tap("✧ map")
        assertTrue(ui.texts().toString(), has("lighthouse"))
        ui.tap("lighthouse")
        // A node known only from activity shows as "heard of" until it is entered.
        assertTrue(ui.texts().toString(), has("heard of"))
        ui.tap("enter")
        // The join has to reach the owner's peer over the beacon before the engine is checked for
        // the subscription.
        p.await(Protocol.T_JOIN) { it.optString("nodeId") == "n-listed" }
        assertTrue("n-listed" in engine.state.value.subscribed)
    }

    @Test
    fun sealedNodeAsksForItsPassphraseRefusesAWrongOneAndOpensWhatArrivedLocked() {
        val p = peer("owner")
        // The key comes from the node id and the passphrase, so only "open sesame" gives the key
        // that `kidOf` names below.
        val key = NodeCrypto.deriveKey("n-vault", "open sesame")
        engine.joinNode("n-vault")
        p.send(Protocol.T_NODE_CREATE, nodeOf(p, "n-vault", "vault"))
        until(what = "node") { engine.state.value.nodes.any { it.id == "n-vault" } }
        // Epoch 2 replaces the open record with a sealed one naming the key by its kid.
        p.send(Protocol.T_NODE_CREATE, nodeOf(p, "n-vault", "vault", 2).also {
            it.getJSONObject("node").put("access", "SEALED").put("kid", NodeCrypto.kidOf(key))
        })
        until(what = "sealed") { engine.state.value.nodes.single { it.id == "n-vault" }.sealed }
        // The plaintext chat, sealed whole under the key; the outer payload carries only the node
        // id, the kid and the sealed blob.
        val inner = JSONObject().put("nodeId", "n-vault").put("channelId", textChannelOf("n-vault")).put("id", "m-1")
            .put("text", "behind the door").put("ts", System.currentTimeMillis()).put("name", "owner")
        p.send(Protocol.T_CHAT, JSONObject().put("nodeId", "n-vault").put("kid", NodeCrypto.kidOf(key))
            .put("sealed", NodeCrypto.seal(key, inner.toString())))
        // The engine holds no key yet, so it keeps the message as a locked last line.
        until(what = "locked message") { engine.state.value.lastLine["n-vault"]?.locked == true }

        launch(); ui.tap("vault")
        ui.type("guess"); ui.tap("unlock")
        until(what = "refusal") { has("wrong passphrase") }
        // A wrong passphrase leaves no key stored.
        assertFalse(engine.hasRoomKey("n-vault"))
        ui.type("open sesame"); ui.tap("unlock")
        until(what = "opened") { has("behind the door") }
        assertTrue(engine.hasRoomKey("n-vault"))
        // After unlocking, the message that arrived locked is the room's only message.
        assertEquals(listOf("behind the door"), engine.state.value.messages.map { it.text })
    }

    @Test
    fun switcherAndRecentsOpenARoom() {
        // Two rooms, each given a last line by the same peer, alpha's first.
        val (a, b) = listOf("alpha", "bravo").map { engine.createNode(it, persistent = false) }
        val p = peer("peer")
        chat(p, a.id, "over here")
        until(what = "first") { engine.state.value.lastLine[a.id] != null }
        chat(p, b.id, "and here")
        until(what = "second") { engine.state.value.lastLine[b.id] != null }
        // "⇄" opens the switcher, where pressing a room opens its text channel.
        launch(); ui.tap("⇄"); press("alpha")
        until(what = "alpha open") { engine.state.value.channelId == textChannelOf(a.id) && has("over here") }
        // system back, from a room and from the map, returns to the sky
        Settings.update { copy(reduceMotion = true) }
        // Back leaves the room, then back again leaves the map; neither may finish the activity.
        act.onBackPressedDispatcher.onBackPressed(); ui.tap("✧ map"); act.onBackPressedDispatcher.onBackPressed()
        // The sky shows its map button and no "← sky" back link.
        assertTrue(ui.texts().toString(), !act.isFinishing && has("✧ map") && !has("← sky"))
        // A fresh activity, so recents opens from the sky; "◷" opens it.
        launch(); ui.tap("◷")
        // Newest activity first: bravo's chat came after alpha's.
        assertEquals(listOf("bravo", "alpha"), listed("recent activity", "alpha", "bravo"))
        press("bravo")
        until(what = "bravo open") { engine.state.value.channelId == textChannelOf(b.id) && has("and here") }
    }

    @Test
    fun inviteLinkJoinsByDeepLinkAndPasted() {
        val p = peer("owner")
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("constellations://join/n-deep")))
        p.await(Protocol.T_JOIN) { it.optString("nodeId") == "n-deep" }
        launch(); ui.tap("⎘")
        // A link on another scheme is refused with a message, and no join is sent.
        ui.type("https://example.org/join/n-pasted"); ui.tap("join")
        assertTrue(ui.has("that's not an invite link"))
        ui.type("constellations://join/n-pasted"); ui.tap("join")
        p.await(Protocol.T_JOIN) { it.optString("nodeId") == "n-pasted" }
        // Both rooms, one reached by the deep link and one pasted, end up subscribed.
        assertTrue(engine.state.value.subscribed.containsAll(listOf("n-deep", "n-pasted")))
    }

    @Test
    fun peopleSortVerifiedFirstThenLastSeenAndRadarByReachThenName() {
        // The peers announce in the order cy, ada, bo, 100 ms apart, so their last-seen times
        // differ and bo is newest.
        listOf("cy", "ada", "bo").forEach { peer(it); Thread.sleep(100) }
        until(what = "people") { engine.state.value.people.size == 3 }
        launch(); ui.tap("◎")
        // With equal reach, radar falls back to names, A to Z.
        assertEquals(listOf("ada", "bo", "cy"), listed("radar", "ada", "bo", "cy"))
        act.onBackPressedDispatcher.onBackPressed(); ui.tap("☺")
        // The people list puts the most recently seen first: bo, then ada, then cy.
        assertEquals(listOf("bo", "ada", "cy"), listed("people", "ada", "bo", "cy"))
        // Verifying cy lifts them above everyone not verified, whatever their last-seen time.
        press("cy"); ui.tap("verify")
        act.onBackPressedDispatcher.onBackPressed(); ui.idle()
        assertEquals(listOf("cy ✓", "bo", "ada"), listed("people", "ada", "bo", "cy"))
        // a whisper opens their room, empty as it is, and the list closes with the profile
        val bo = peers.single { it.name == "bo" }
        press("bo"); ui.tap("whisper")
        // A whisper switches the open channel to the text channel of the one-to-one room with bo,
        // even though it has no messages yet.
        assertEquals(textChannelOf(engine.dmRoomOf(bo.id)), engine.state.value.channelId)
        assertFalse(ui.texts().toString(), has("people"))
        // The room is titled by bo's name, not by a "…" and the last four characters of the id.
        assertFalse(ui.texts().toString(), has("…" + bo.id.takeLast(4)))
        assertTrue(ui.texts().toString(), has("bo"))
    }

    @Test
    fun profileEditsReachThePeerInPresence() {
        val p = peer("peer")
        launch(); ui.tap("@ you")
        // Name, status and tags are the first three text fields, in that order.
        ui.type("Vega", 0); ui.type("mapping stars", 1); ui.type("night owl", 2); ui.tap("save")
        // The space-separated tags arrive in presence as a JSON array, ["night", "owl"].
        p.await(Protocol.T_PRESENCE) {
            it.optString("name") == "Vega" && it.optString("status") == "mapping stars" &&
                it.optJSONArray("tags")?.toString() == JSONArray(listOf("night", "owl")).toString()
        }
    }

    @Test
    fun blockHidesAPersonsMessagesAndPings() {
        val troll = peer("troll")
        val friend = peer("friend")
        val n = engine.createNode("square", persistent = false)
        // A concurrent list, since it is read here while the engine's ping callback appends to it.
        val pings = CopyOnWriteArrayList<MeshEngine.Ping>()
        engine.setOnPing { pings += it }
        chat(troll, n.id, "first")
        until(what = "ping") { pings.any { it.text == "first" } }
        launch(); ui.tap("☺"); press("troll"); ui.tap("block")
        // The friend's marker goes after the blocked chat, so once the marker has pinged the
        // troll's second chat has already been handled.
        chat(troll, n.id, "second"); chat(friend, n.id, "marker")
        until(what = "marker") { pings.any { it.text == "marker" } }
        // Only the ping from before the block and the friend's one remain.
        assertEquals(listOf("first", "marker"), pings.map { it.text })
        // The room shows the troll's earlier message no more than the later one.
        assertEquals(listOf("marker"), engine.state.value.messages.map { it.text })
    }

    @Test
    fun aChangedKeyIsRefusedUntilTrusted() {
        val ada = peer("ada")
        // The engine has to have seen ada's first key before a different key can count as a
        // change.
        until(what = "ada") { engine.state.value.people.any { it.deviceId == ada.id } }
        // another phone presents itself as ada with its own key
        val other = Peer(beacon.url, "other").also { peers += it }
        // The presence carries ada's device id as its origin but the other phone's public key.
        other.send(Protocol.T_PRESENCE, JSONObject().put("name", "ada").put("pk", other.pk), origin = ada.id)
        until(what = "key change") { ada.id in engine.state.value.keyChanged }
        // Both rooms are joined up front, so that only the signature decides whether their records
        // are accepted.
        engine.joinNode("n-first"); engine.joinNode("n-second")
        // Sent while the new key is still untrusted.
        other.send(Protocol.T_NODE_CREATE, nodeOf(ada, "n-first", "first"), origin = ada.id)
        launch(); ui.tap("☺"); press("ada")
        // Ada's profile warns of the changed key before any trust is given.
        assertTrue(ui.has("they now sign with another key"))
        ui.tap("trust new key")
        other.send(Protocol.T_NODE_CREATE, nodeOf(ada, "n-second", "second"), origin = ada.id)
        // Signed with the key that was just trusted, so this record is accepted.
        until(what = "node signed with the trusted key") { engine.state.value.nodes.any { it.id == "n-second" } }
        // the one sent before the trust, on the same line ahead of it, was refused
        assertFalse(engine.state.value.nodes.any { it.id == "n-first" })
    }
}
