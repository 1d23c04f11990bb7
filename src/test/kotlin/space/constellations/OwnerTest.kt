/*
 * Drives the app's UI against a beacon and scripted peers to check what a constellation owner's
 * actions do. Settings changes must reach a member as node-create envelopes, and posts the node
 * refuses must never show in the chat. Each test starts from up(), which brings a beacon online,
 * starts the engine, launches MainActivity and waits until the engine reports a beacon up. down()
 * takes these down in the reverse order and closes every peer made through peer(). Helpers wait on
 * engine state or on what a peer has received, so the tests poll instead of sleeping for fixed
 * times.
 */
package space.constellations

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
import space.constellations.beacon.Beacon
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NodeCrypto
import space.constellations.mesh.Protocol
import space.constellations.mesh.Settings
import space.constellations.mesh.setMod
import space.constellations.mesh.textChannelOf
import space.constellations.mesh.transferOwner

/** A constellation's owner settings, members and roles, through the sheet, with test phones on a beacon. */
@RunWith(RobolectricTestRunner::class)
class OwnerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var beacon: Beacon
    private lateinit var engine: MeshEngine
    private lateinit var ui: Ui
    private lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>
    /**
     * Every peer made through peer() is kept here so down() can close it.
     */
    private val peers = mutableListOf<Peer>()

    @Before fun up() {
        beacon = Fresh.online(app)
        engine = Engine.get(app).apply { start() }
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui = Ui(screen.get())
        // The tests talk through the beacon, so nothing goes on until the engine sees one up;
        // until() fails after its default ten seconds.
        until(what = "beacon up") { engine.state.value.beacons.any { it.up } }
    }

    @After fun down() {
        // Teardown runs in the reverse order of up(): the activity before the engine it shows, and
        // the engine before the beacon it is connected to.
        screen.pause().stop().destroy(); ui.idle(3000)
        peers.forEach { it.close() }; engine.stop(); beacon.stop()
    }

    /**
     * Each peer announces its presence at once, naming [node] when given, so the engine can list
     * it as a member of that node; a null node is sent as JSON null.
     */
    private fun peer(name: String, node: String? = null) = Peer(beacon.url, name).also { peers += it; it.presence(node) }

    /** Makes a constellation through the UI; its chat is open. */
    private fun create(name: String): String {
        // The node is found by name after the taps, so names must be unique within a test;
        // single() throws if none or several match.
        ui.tap("+ new"); ui.type(name); ui.tap("create")
        return engine.state.value.nodes.single { it.name == name }.id
    }

    /**
     * Waits for a node-create for [id] at [p] whose node object passes [check]. Because await
     * scans everything the peer has received, a matching broadcast from earlier in the test also
     * satisfies it.
     */
    private fun settings(p: Peer, id: String, check: (JSONObject) -> Boolean) =
        p.await(Protocol.T_NODE_CREATE) { it.optString("nodeId") == id && check(it.getJSONObject("node")) }

    /**
     * Posts [text] to the node's text channel as [p]. A fresh UUID per call keeps each post
     * distinct, and the returned envelope carries the msgId that refusedChat waits on.
     */
    private fun chat(p: Peer, id: String, text: String) = p.send(Protocol.T_CHAT, JSONObject().put("nodeId", id)
        .put("channelId", textChannelOf(id)).put("id", java.util.UUID.randomUUID().toString()).put("text", text)
        .put("ts", System.currentTimeMillis()).put("name", p.name))

    /** A post the node should refuse, sent and taken in by the engine before the test goes on. */
    private fun refusedChat(p: Peer, id: String, text: String) {
        // Once the engine lists the msgId as seen, the post's later absence from the chat means it
        // was refused, not that it had yet to arrive.
        val msgId = chat(p, id, text).optString("msgId")
        until(what = "\"$text\" taken in") { msgId in engine.seen }
    }

    /**
     * Opens the node's text channel before reading, so the messages listed are that channel's;
     * only their texts are returned.
     */
    private fun said(id: String): List<String> = engine.state.value.let { engine.openChannel(textChannelOf(id)); engine.state.value.messages.map { it.text } }

    @Test
    fun eachOwnerSettingReachesAMemberAndRulesWhatItMayDo() {
        val id = create("harbour")
        val p = peer("member", id)
        ui.tap("harbour")
        // The topic goes in the field after the TOPIC label and is submitted; each later setting
        // is checked the same way, by waiting until the member receives it.
        ui.type("the quay", after = "TOPIC", submit = true)
        settings(p, id) { it.optString("topic") == "the quay" }
        ui.tap("15s"); settings(p, id) { it.optInt("slowModeSec") == 15 }
        ui.tap("from joining"); settings(p, id) { it.optString("historyPolicy") == "FROM_JOIN" }
        ui.tap("7d"); settings(p, id) { it.optInt("retainDays") == 7 }
        // Announcement mode reaches members as postPolicy MODS.
        ui.tapAfter("make this an announcement constellation"); settings(p, id) { it.optString("postPolicy") == "MODS" }
        // a member's post under mods-only is refused
        chat(p, id, "may I?")
        // A second peer is made a mod before it posts. The member's post was sent first, and the
        // mod's post showing up is the point at which the test checks that the member's did not.
        chat(peer("marker", id).also { engine.setMod(id, it.id, true) }, id, "a mod may")
        until(what = "mod's post") { "a mod may" in said(id) }
        assertFalse("may I?" in said(id))
    }

    @Test
    fun aNonOwnersSettingsAreRefused() {
        val id = create("harbour")
        val p = peer("forger", id)
        val node = engine.state.value.nodes.single { it.id == id }
        // The forger sends a node-create naming itself owner, with a new name and an epoch ten
        // above the current one; the rename must not take effect.
        p.send(Protocol.T_NODE_CREATE, JSONObject().put("nodeId", id).put("node", JSONObject().put("id", id).put("name", "taken")
            .put("owner", p.id).put("epoch", node.epoch + 10)))
        // A plain chat from the same peer serves as a marker: once it shows, the forged settings
        // sent before it are checked.
        chat(p, id, "marker")
        until(what = "marker") { "marker" in said(id) }
        assertEquals("harbour", engine.state.value.nodes.single { it.id == id }.name)
    }

    @Test
    fun aModRemovesButCannotTransfer() {
        val owner = peer("owner")
        val id = "n-modded"
        // The engine joins the id before the owner's node-create for it arrives.
        engine.joinNode(id)
        // Here the owner is a peer, and this phone's device id is in the mods list, so the UI acts
        // as a mod.
        owner.send(Protocol.T_NODE_CREATE, JSONObject().put("nodeId", id).put("node", JSONObject().put("id", id)
            .put("name", "workshop").put("owner", owner.id).put("epoch", 1).put("mods", org.json.JSONArray(listOf(Identity.deviceId)))))
        until(what = "node") { engine.state.value.nodes.any { it.id == id } }
        val member = peer("member", id)
        until(what = "member heard") { member.id in engine.state.value.members[id].orEmpty() }
        ui.tap("workshop"); ui.tap("workshop"); ui.tap("✦ members & roles")
        // A mod is not offered "make owner".
        assertFalse(ui.has("make owner"))
        ui.tap("remove")
        // The removal reaches the owner as a kick of the member with ban false.
        owner.await(Protocol.T_KICK) { it.optString("target") == member.id && !it.optBoolean("ban") }
        // Called directly by a mod, transferOwner leaves the owner as it was.
        engine.transferOwner(id, Identity.deviceId)
        assertEquals(owner.id, engine.state.value.nodes.single { it.id == id }.ownerId)
    }

    @Test
    fun anInviteOnlyNodeKeepsNewcomersWaitingUntilAdmitted() {
        val id = create("salon")
        val p = peer("newcomer")
        ui.tap("salon"); ui.tap("invite only")
        settings(p, id) { it.optString("access") == "INVITE" }
        // The newcomer asks to join and must then appear in the node's pending list; the list is
        // matched against its JSON text.
        p.send(Protocol.T_JOIN, JSONObject().put("nodeId", id).put("name", p.name))
        settings(p, id) { p.id in it.getJSONArray("pending").toString() }
        // Its post while pending is taken in by the engine but must not show.
        refusedChat(p, id, "may I come in?")
        ui.tap("admit")
        // Admitting moves the newcomer from pending to allowed, and both are checked in the same
        // broadcast.
        settings(p, id) { p.id in it.getJSONArray("allowed").toString() && it.getJSONArray("pending").length() == 0 }
        chat(p, id, "thank you")
        until(what = "post once admitted") { "thank you" in said(id) }
        assertFalse("may I come in?" in said(id))
    }

    @Test
    fun aBannedMemberIsKeptOutUntilUnbanned() {
        val id = create("harbour")
        val p = peer("member", id)
        // The member must be in the engine's member list before the roles sheet is opened.
        until(what = "member heard") { p.id in engine.state.value.members[id].orEmpty() }
        ui.tap("harbour"); ui.tap("✦ members & roles"); ui.tap("ban")
        // A ban reaches the peer first as a kick with ban true, then as its id in the node's
        // banned list.
        p.await(Protocol.T_KICK) { it.optString("target") == p.id && it.optBoolean("ban") }
        settings(p, id) { p.id in it.getJSONArray("banned").toString() }
        refusedChat(p, id, "let me back")
        ui.tap("unban")
        // Unbanning empties the banned list.
        settings(p, id) { it.getJSONArray("banned").length() == 0 }
        chat(p, id, "thanks")
        until(what = "post after unban") { "thanks" in said(id) }
        assertFalse("let me back" in said(id))
    }

    @Test
    fun leaveAndCloseEndsTheNodeForMembers() {
        val id = create("pop-up")
        val p = peer("member", id)
        ui.tap("pop-up"); ui.tap("leave & close"); ui.tap("leave & close")
        p.await(Protocol.T_NODE_CLOSE) { it.optString("nodeId") == id }
        // After the close is broadcast, the node is also gone from this phone's list.
        assertFalse(engine.state.value.nodes.any { it.id == id })
    }

    @Test
    fun deletingAnAnchoredNodeRemovesItFromTheBeacon() {
        // The node is made anchored and given a message, so the beacon holds history for it.
        ui.tap("+ new"); ui.type("archive"); ui.tap("⚓ anchored"); ui.tap("create")
        val id = engine.state.value.nodes.single { it.name == "archive" }.id
        ui.type("kept for later"); ui.tap("send")
        val p = peer("member", id)
        ui.tap("archive"); ui.tap("delete"); ui.tap("delete")
        p.await(Protocol.T_NODE_CLOSE) { it.optString("nodeId") == id }
        assertFalse(engine.state.value.nodes.any { it.id == id })
        // the beacon has forgotten it: nothing comes back for it
        p.send(Protocol.T_HISTORY_REQ, JSONObject().put("nodeId", id))
        val end = System.currentTimeMillis() + 500
        until { System.currentTimeMillis() > end }
        assertFalse(p.got.any { it.optString("type") == Protocol.T_HISTORY })
    }

    @Test
    fun aSealedNodeIsUnreadableWithoutItsKey() {
        val id = create("vault")
        val p = peer("member", id)
        // Sealing asks for a passphrase, typed in the field after the PASSPHRASE label.
        ui.tap("vault"); ui.tap("sealed"); ui.type("open sesame", after = "PASSPHRASE", submit = true)
        settings(p, id) { it.optString("access") == "SEALED" }
        ui.tap("done")
        ui.type("only for us"); ui.tap("send")
        // The first chat the member receives is taken as the sealed post.
        val body = p.await(Protocol.T_CHAT).getJSONObject("body")
        assertFalse(body.toString().contains("only for us"))
        // The sealed field opens with a key derived from the node id and the passphrase, and holds
        // the post's JSON with its text; a null result from open fails the test.
        assertEquals("only for us", JSONObject(NodeCrypto.open(NodeCrypto.deriveKey(id, "open sesame"), body.getString("sealed"))!!).getString("text"))
    }
}
