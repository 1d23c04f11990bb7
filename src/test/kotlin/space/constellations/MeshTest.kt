/*
 * Runs the app's engine in local mesh mode against phones made in each test, with no beacon, and
 * checks chat, relaying, sync, carried drops, event mode and queued retries. Before each test the
 * process-wide objects are reset with Fresh.device(), then Settings and Identity are initialised,
 * net is set to LOCAL, and only then is the engine fetched and started, so it starts in local
 * mode. Phones send envelopes, and tests wait on them with until and await, which take a predicate
 * on an envelope's body.
 */
package space.constellations

import java.util.UUID
import org.json.JSONArray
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
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NetMode
import space.constellations.mesh.Protocol
import space.constellations.mesh.Reach
import space.constellations.mesh.Settings
import space.constellations.mesh.textChannelOf

/** The app and test phones on the nearby stand-in, no beacon. */
@RunWith(RobolectricTestRunner::class)
class MeshTest {
    /**
     * Read anew on each use, since Robolectric gives every test a new application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var engine: MeshEngine

    /**
     * The order matters: Engine.get must come after the reset and after net is set to LOCAL, or it
     * would start with the previous test's engine settings.
     */
    @Before fun up() {
        Fresh.device()
        Settings.init(app); Identity.init(app)
        Settings.update { copy(net = NetMode.LOCAL) }
        engine = Engine.get(app).apply { start() }
    }

    @After fun down() = engine.stop()

    /**
     * Opens the node's text channel first, because state.messages holds the open channel's
     * messages and not those of a given node.
     */
    private fun messages(nodeId: String): List<String> { engine.openChannel(textChannelOf(nodeId)); return engine.state.value.messages.map { it.text } }

    @Test
    fun chatGoesBothWaysOverTheMeshAndReachShowsHereThenLost() {
        val n = engine.createNode("field", persistent = false)
        val p = Phone(app)
        p.presence(n.id)
        // A phone's presence alone makes it HERE. After it leaves, the person stays in the list
        // (single) but its reach turns LOST.
        until(what = "reach here") { engine.state.value.people.any { it.deviceId == p.id && it.reach == Reach.HERE } }
        p.chat(n.id, "over the air")
        until(what = "phone's chat") { "over the air" in messages(n.id) }
        engine.sendChat("and back", null, false)
        p.await(Protocol.T_CHAT) { it.optString("text") == "and back" }
        p.leave()
        until(what = "reach lost") { engine.state.value.people.single { it.deviceId == p.id }.reach == Reach.LOST }
    }

    @Test
    fun foreignEnvelopesArePassedOnWithOneHopLessAndNotEchoed() {
        val a = Phone(app); val b = Phone(app)
        // The app is not in "somewhere-else", so it only relays: phone b gets the same msgId with
        // ttl one lower, for example MAX_TTL - 1 after one hop.
        val env = a.chat("somewhere-else", "passing through")
        val fwd = b.await(Protocol.T_CHAT) { it.optString("text") == "passing through" }
        assertEquals(env.getString("msgId"), fwd.getString("msgId"))
        assertEquals(Protocol.MAX_TTL - 1, fwd.getInt("ttl"))
        // a last hop is not passed on
        a.send(Protocol.T_CHAT, JSONObject().put("nodeId", "x").put("id", "last").put("text", "last hop"), ttl = 1)
        // The until loop here is only a wait of about 400 ms, to give any forwarding time to
        // happen before the absence checks below.
        val end = System.currentTimeMillis() + 400
        until { System.currentTimeMillis() > end }
        // Not echoed means the sender never gets its own envelope back.
        assertFalse(a.got.any { it.optString("msgId") == env.getString("msgId") })
        assertFalse(b.got.any { it.getJSONObject("body").optString("text") == "last hop" })
    }

    @Test
    fun onConnectTheMissingMessagesAreSent() {
        val n = engine.createNode("field", persistent = false)
        engine.sendChat("first", null, false); engine.sendChat("second", null, false)
        val p = Phone(app)
        val had = engine.state.value.messages.first().id
        // Phone says it has the first message (since 0), so the history reply should hold only
        // "second". This relies on messages being kept oldest first.
        p.send(Protocol.T_SYNC, JSONObject().put("nodeId", n.id).put("channelId", textChannelOf(n.id)).put("have", JSONArray(listOf(had))).put("since", 0), ttl = 1)
        val items = p.await(Protocol.T_HISTORY).getJSONObject("body").getJSONArray("items")
        assertEquals(listOf("second"), (0 until items.length()).map { items.getJSONObject(it).getJSONObject("body").getString("text") })
        // and the app asks the newcomer for what it lacks itself
        p.await(Protocol.T_SYNC) { it.optString("nodeId") == n.id }
    }

    @Test
    fun dropsAreCarriedToTheirNodeAndExpiredOnesSwept() {
        val carrier = Phone(app)
        // Two drops for a node the app is not in: the second expires after one second, so within
        // five seconds the sweep leaves one.
        carrier.chat("their-node", "for them", drop = true, expires = System.currentTimeMillis() + 60_000)
        carrier.chat("their-node", "too late", drop = true, expires = System.currentTimeMillis() + 1_000)
        until(what = "carried") { engine.carried.size == 2 }
        until(5_000, "swept") { engine.carried.size == 1 }
        carrier.leave()
        val member = Phone(app)
        member.presence("their-node")
        // When a member of that node appears, the live drop is handed over and leaves the carried
        // list. The expired one is never sent.
        member.await(Protocol.T_CHAT) { it.optString("text") == "for them" }
        assertTrue(engine.carried.isEmpty())
        assertFalse(member.got.any { it.getJSONObject("body").optString("text") == "too late" })
    }

    @Test
    fun eventModeTurnsTheBeaconsOffAndTheMeshOn() {
        // The engine is stopped so that the new net mode and beacon list take effect on the next
        // start.
        engine.stop()
        val beacon = space.constellations.beacon.Beacon(java.io.File(app.filesDir, "beacon")).start()
        Settings.update { copy(net = NetMode.ONLINE, beacons = listOf(beacon.url)) }
        engine.start()
        until(what = "beacon up") { engine.state.value.beacons.single().up }
        val n = engine.createNode("festival", persistent = false)
        // Event mode for this node turns the beacon link down while the mesh keeps running.
        Settings.setEventMode(true, n.id)
        until(what = "beacon off") { !engine.state.value.beacons.single().up }
        Phone(app)
        // Stopped here, since down only stops the engine.
        beacon.stop()
    }

    @Test
    fun aQueuedMessageGoesOutOnRetryOnceSomeoneIsNear() {
        engine.createNode("field", persistent = false)
        engine.sendChat("anyone there?", null, false)
        // With nobody near, the chat waits in the outbox (one item) until retryAllQueued runs
        // after a phone has appeared.
        assertEquals(1, engine.state.value.outbox)
        val p = Phone(app)
        engine.retryAllQueued()
        p.await(Protocol.T_CHAT) { it.optString("text") == "anyone there?" }
    }
}
