/*
 * Runs the app's engine online against a local Beacon server and against Peer clients joined to
 * that server. Fresh.online resets the process-wide state, starts the beacon and points Settings
 * at its url. Each test then starts the engine and waits for a beacon link to be up. Peers are
 * recorded as they are made so that down can close them before stopping the engine and the beacon.
 * The tests check signing, acks, sealed nodes, ownership rules, history, local-only nodes and the
 * beacon info the engine reports.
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.constellations.beacon.Beacon
import space.constellations.mesh.Access
import space.constellations.mesh.BeaconLink
import space.constellations.mesh.Engine
import space.constellations.mesh.HistoryPolicy
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NodeCrypto
import space.constellations.mesh.Protocol
import space.constellations.mesh.Settings
import space.constellations.mesh.setAccess
import space.constellations.mesh.setHistoryPolicy
import space.constellations.mesh.textChannelOf
import space.constellations.mesh.unlockNode

/** The app and test phones on a beacon stand-in. */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var beacon: Beacon
    private lateinit var engine: MeshEngine
    /**
     * Every peer made through peer() is added here so down can close it. Without this, sockets
     * would outlive their test.
     */
    private val peers = mutableListOf<Peer>()

    @Before fun up() {
        beacon = Fresh.online(app)
        engine = Engine.get(app).apply { start() }
        until(what = "beacon up") { engine.state.value.beacons.any { it.up } }
    }

    @After fun down() { peers.forEach { it.close() }; engine.stop(); beacon.stop() }

    /**
     * Sends presence at once, so the engine knows the peer before the test goes on.
     */
    private fun peer(name: String = "peer") = Peer(beacon.url, name).also { peers += it; it.presence() }

    /**
     * Builds a chat envelope body in the node's text channel. The id is random unless a test
     * passes a fixed one to refer to the message later.
     */
    private fun chat(p: Peer, nodeId: String, text: String, id: String = java.util.UUID.randomUUID().toString()) =
        p.send(Protocol.T_CHAT, JSONObject().put("nodeId", nodeId).put("channelId", textChannelOf(nodeId)).put("id", id)
            .put("text", text).put("ts", System.currentTimeMillis()).put("name", p.name))

    /**
     * Opens the node's text channel first, because state.messages shows only the open channel.
     */
    private fun messages(nodeId: String) = engine.state.value.let { s ->
        engine.openChannel(textChannelOf(nodeId)); engine.state.value.messages
    }

    @Test
    fun aKickWhileDialingLeavesOneConnection() {
        // Counts each time the link's first callback fires. kick() comes right after start(),
        // while the link is still dialing.
        val ups = java.util.concurrent.atomic.AtomicInteger()
        val link = BeaconLink(beacon.url, { ups.incrementAndGet() }, {}, {}).apply { start(); kick() }
        // past the first retry's wait, which a replaced socket's failure would schedule
        val end = System.currentTimeMillis() + 1500
        until { System.currentTimeMillis() > end }
        link.stop()
        // One up means the kicked dial and any retry scheduled from the dropped socket did not
        // leave two live connections.
        assertEquals(1, ups.get())
    }

    @Test
    fun createdNodeReachesAPeerSigned() {
        val p = peer()
        val n = engine.createNode("harbour", persistent = false)
        val env = p.await(Protocol.T_NODE_CREATE) { it.optString("nodeId") == n.id }
        val body = env.getJSONObject("body")
        assertEquals(Identity.publicKeyB64, body.getString("pk"))
        // The signature is checked over Protocol.canonicalBytes of type, msgId, origin and body,
        // with the key carried in the body, which must be the app's own public key.
        assertTrue(Identity.verify(body.getString("pk"),
            Protocol.canonicalBytes(Protocol.T_NODE_CREATE, env.getString("msgId"), env.getString("origin"), body), body.getString("sig")))
        assertEquals("harbour", body.getJSONObject("node").getString("name"))
    }

    @Test
    fun aPeersUnlistedNodeStaysOffTheMapAndAListedOneComes() {
        val p = peer()
        fun node(id: String) = JSONObject().put("nodeId", id).put("node", JSONObject().put("id", id).put("name", id).put("owner", p.id).put("epoch", 1))
        // A peer's NODE_CREATE alone does not put a node on the map, but NODE_ACTIVITY does. The
        // unlisted one is sent first, so once the listed one shows it has had its chance to
        // arrive.
        p.send(Protocol.T_NODE_CREATE, node("n-unlisted"))
        p.send(Protocol.T_NODE_ACTIVITY, node("n-listed"))
        until(what = "the listed node") { engine.state.value.nodes.any { it.id == "n-listed" } }
        assertFalse(engine.state.value.nodes.any { it.id == "n-unlisted" })
    }

    @Test
    fun chatGoesBothWaysAndIsAcknowledged() {
        val p = peer()
        val n = engine.createNode("harbour", persistent = false)
        // With the chat off screen, an incoming message counts as unread, so an unread count of
        // one proves the peer's chat was stored.
        engine.setChatOnScreen(false)
        chat(p, n.id, "hello app")
        until(what = "peer chat in history") { engine.nodeUnreadCount(n.id) == 1 }

        engine.sendChat("hello peer", null, false)
        val c = p.await(Protocol.T_CHAT) { it.optString("text") == "hello peer" }.getJSONObject("body")
        // The sent chat stays in the outbox until the peer acks its body id, after which the
        // outbox is zero and deliveredCount is one.
        assertEquals(1, engine.state.value.outbox)
        p.send(Protocol.T_ACK, JSONObject().put("id", c.getString("id")).put("nodeId", n.id))
        until(what = "ack") { engine.state.value.outbox == 0 }
        assertEquals(1, messages(n.id).single { it.text == "hello peer" }.deliveredCount)
        // The peer's message arrived before ours was sent, so it comes first.
        assertEquals(listOf("hello app", "hello peer"), messages(n.id).map { it.text })
    }

    @Test
    fun aResentSealedMessageIsAcknowledgedAgainAndSuchAnAckCounts() {
        val p = peer()
        val n = engine.createNode("vault", persistent = false)
        engine.setAccess(n.id, Access.SEALED, "open sesame")
        val key = NodeCrypto.deriveKey(n.id, "open sesame")
        // The peer seals an inner message with id "m-1" under the key from the node id and
        // passphrase, with kid naming the key.
        val sealed = JSONObject().put("nodeId", n.id).put("kid", NodeCrypto.kidOf(key)).put("sealed", NodeCrypto.seal(key,
            JSONObject().put("nodeId", n.id).put("id", "m-1").put("text", "hi").put("ts", System.currentTimeMillis()).toString()))
        val env = p.send(Protocol.T_CHAT, sealed)
        // The first ack names the inner id "m-1". On the resend with the same msgId, the ack names
        // that envelope msgId instead.
        p.await(Protocol.T_ACK) { it.optString("id") == "m-1" }
        // that ack was lost: the message comes again
        p.send(Protocol.T_CHAT, sealed, msgId = env.getString("msgId"))
        p.await(Protocol.T_ACK) { it.optString("id") == env.getString("msgId") }
        // and such an ack delivers ours
        engine.sendChat("hello", null, false)
        // The app's own sealed chat is acked by envelope msgId, and that must still count as
        // delivered.
        p.send(Protocol.T_ACK, JSONObject().put("id", p.await(Protocol.T_CHAT).getString("msgId")).put("nodeId", n.id))
        until(what = "delivered") { engine.state.value.outbox == 0 }
        assertEquals(1, messages(n.id).single { it.isSelf }.deliveredCount)
    }

    @Test
    fun reactEditAndDeleteGoBothWays() {
        val p = peer()
        val n = engine.createNode("harbour", persistent = false)
        chat(p, n.id, "theirs", id = "m-theirs")
        until(what = "their message") { messages(n.id).isNotEmpty() }
        engine.sendChat("mine", null, false)
        val mine = messages(n.id).single { it.isSelf }.id

        // The app reacts to, edits and deletes messages, and each change must reach the peer as
        // its own envelope type.
        engine.react("m-theirs", "✨")
        p.await(Protocol.T_REACT) { it.optString("id") == "m-theirs" && it.optString("emoji") == "✨" }
        engine.editMessage(mine, "mine, edited")
        p.await(Protocol.T_EDIT) { it.optString("id") == mine && it.optString("text") == "mine, edited" }
        engine.deleteMessage(mine)
        p.await(Protocol.T_DELETE) { it.optString("id") == mine }

        val ch = textChannelOf(n.id)
        // The peer reacts to our message, which should leave reactions at {"👍": 1}, and edits its
        // own message, which is allowed.
        p.send(Protocol.T_REACT, JSONObject().put("nodeId", n.id).put("channelId", ch).put("id", mine).put("emoji", "👍").put("on", true))
        p.send(Protocol.T_EDIT, JSONObject().put("nodeId", n.id).put("channelId", ch).put("id", "m-theirs").put("text", "theirs, edited"))
        // nobody but its author may edit a message
        p.send(Protocol.T_EDIT, JSONObject().put("nodeId", n.id).put("channelId", ch).put("id", mine).put("text", "hijacked"))
        // Waiting for their edit also gives time for the earlier hijack attempt on our message to
        // be handled and refused.
        until(what = "their edit") { messages(n.id).any { it.text == "theirs, edited" && it.edited } }
        p.send(Protocol.T_DELETE, JSONObject().put("nodeId", n.id).put("channelId", ch).put("id", "m-theirs"))
        until(what = "their delete") { messages(n.id).single { it.id == "m-theirs" }.deleted }
        val m = messages(n.id).single { it.id == mine }
        assertEquals(mapOf("👍" to 1), m.reactions)
        // Still deleted from the app's own deleteMessage above.
        assertTrue(m.deleted)
        assertFalse(messages(n.id).any { it.text == "hijacked" })
    }

    @Test
    fun forgedKickIsRefusedAndTheOwnersIsNot() {
        val owner = peer("owner")
        val nodeId = "n-owned"
        val node = JSONObject().put("id", nodeId).put("name", "their place").put("owner", owner.id).put("epoch", 1)
        engine.joinNode(nodeId)
        owner.send(Protocol.T_NODE_CREATE, JSONObject().put("nodeId", nodeId).put("node", node))
        until(what = "their node") { engine.state.value.nodes.any { it.id == nodeId } }
        // another phone claims to be the owner, signing with its own key
        val forger = peer("forger")
        // Origin says owner, but the envelope is signed with the forger's key, so the kick must be
        // ignored.
        forger.send(Protocol.T_KICK, JSONObject().put("nodeId", nodeId).put("target", Identity.deviceId).put("ban", false), origin = owner.id)
        chat(owner, nodeId, "after the forgery")
        // The owner's chat is sent after the forgery, so seeing it means the forged kick has been
        // handled, and we are still subscribed.
        until(what = "owner's chat") { messages(nodeId).isNotEmpty() }
        assertTrue(nodeId in engine.state.value.subscribed)

        owner.send(Protocol.T_KICK, JSONObject().put("nodeId", nodeId).put("target", Identity.deviceId).put("ban", false))
        until(what = "kicked") { nodeId !in engine.state.value.subscribed }
    }

    @Test
    fun anchoredHistoryReachesANewcomer() {
        val owner = peer("owner")
        val nodeId = "n-anchored"
        // Persistent is true, so the beacon may hold the chat and hand it to the app, which joins
        // only after the 300 ms pause below.
        owner.send(Protocol.T_NODE_CREATE, JSONObject().put("nodeId", nodeId)
            .put("node", JSONObject().put("id", nodeId).put("name", "archive").put("owner", owner.id).put("persistent", true).put("epoch", 1)))
        chat(owner, nodeId, "said before you came")
        Thread.sleep(300)
        engine.joinNode(nodeId)
        until(what = "history") { messages(nodeId).any { it.text == "said before you came" } }
        assertEquals("archive", engine.state.value.nodes.single { it.id == nodeId }.name)
    }

    @Test
    fun aMemberUnlocksAndPostsAfterTheOwnerSeals() {
        val owner = peer("owner")
        val id = "n-sealed"
        val key = NodeCrypto.deriveKey(id, "open sesame")
        // Epoch 1 is open. Epoch 2 is a newer version of the same node that marks it SEALED with
        // the key's kid.
        fun node(epoch: Int) = JSONObject().put("nodeId", id).put("node", JSONObject().put("id", id).put("name", "harbour")
            .put("owner", owner.id).put("epoch", epoch).apply { if (epoch > 1) put("access", "SEALED").put("kid", NodeCrypto.kidOf(key)) })
        engine.joinNode(id)
        owner.send(Protocol.T_NODE_CREATE, node(1))
        owner.send(Protocol.T_NODE_CREATE, node(2))
        until(what = "sealed") { engine.state.value.nodes.any { it.id == id && it.sealed } }
        // Posted before the key is known, so it is not what the owner sees first.
        engine.sendChat("before the key", null, false)
        // unlockNode returns true when the passphrase gives the key named by the node's kid.
        assertTrue(engine.unlockNode(id, "open sesame"))
        engine.sendChat("with the key", null, false)
        // the first post that goes out is the sealed one
        val sealed = owner.await(Protocol.T_CHAT).getJSONObject("body").getString("sealed")
        // The owner opens the first chat it gets with the same key and finds the post made after
        // unlocking.
        assertEquals("with the key", JSONObject(NodeCrypto.open(key, sealed)!!).getString("text"))
        // and another member's sealed post is read here
        peer("member").send(Protocol.T_CHAT, JSONObject().put("nodeId", id).put("kid", NodeCrypto.kidOf(key)).put("sealed", NodeCrypto.seal(key,
            JSONObject().put("nodeId", id).put("id", "m-1").put("text", "hello all").put("ts", System.currentTimeMillis()).toString())))
        until(what = "the member's post") { messages(id).any { it.text == "hello all" } }
    }

    @Test
    fun theOwnerHandsANewcomerTheHistoryItsPolicyLets() {
        val p = peer()
        val n = engine.createNode("harbour", persistent = false)
        engine.sendChat("hello", null, false)
        // Clears what the peer received so the reply awaited is the new one, addressed to this
        // peer.
        fun history(): String {
            p.got.clear()
            p.send(Protocol.T_HISTORY_REQ, JSONObject().put("nodeId", n.id).put("since", 0))
            return p.await(Protocol.T_HISTORY) { it.optString("to") == p.id }.toString()
        }
        assertTrue(history().contains("hello"))
        // With policy NONE, the same request must come back without the earlier message.
        engine.setHistoryPolicy(n.id, HistoryPolicy.NONE)
        assertFalse(history().contains("hello"))
    }

    @Test
    fun localOnlyNodeNeverReachesABeacon() {
        val p = peer()
        val n = engine.createNode("backroom", persistent = false)
        // Once local-only is set, the node and its chats must not go out through the beacon.
        engine.setLocalOnly(n.id, true)
        engine.sendChat("between us", null, false)
        engine.sendChat("still between us", null, false)
        chat(p, n.id, "marker")
        // The marker arriving plus the 300 ms pause give the two chats time to leak if they were
        // going to.
        until(what = "marker") { messages(n.id).any { it.text == "marker" } }
        Thread.sleep(300)
        // Any CHAT fails this check, since it has no body.node. A NODE_CREATE passes only if its
        // node says localOnly false.
        assertFalse(p.got.toString(), p.got.any { it.optString("type") in setOf(Protocol.T_CHAT, Protocol.T_NODE_CREATE) &&
            it.optJSONObject("body")?.optJSONObject("node")?.optBoolean("localOnly") != false })
        // Both chats stay queued, because nothing on the beacon may take them.
        assertEquals(2, engine.state.value.outbox)
    }

    @Test
    fun beaconInfoShowsNameRttAndAChangedKey() {
        // The engine learns the beacon's name, its round-trip time and its public key once
        // connected.
        until(what = "beacon info") { engine.state.value.beacons.single().let { it.name == "beacon" && it.rttMs != null } }
        val b = engine.state.value.beacons.single()
        assertEquals(beacon.pubKey, b.pubKey)
        assertFalse(b.keyChanged)
        // Records a different key as the one seen before for this url, so the current key no
        // longer matches and keyChanged turns true.
        Settings.setBeaconKey(beacon.url, "a-key-seen-before")
        until(what = "key change") { engine.state.value.beacons.single().keyChanged }
    }
}
