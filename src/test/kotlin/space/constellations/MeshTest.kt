package space.constellations

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.util.UUID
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
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var engine: MeshEngine

    /** A phone of the test's: its own client on the medium, advertising and discovering. */
    inner class Phone(val id: String = "~" + UUID.randomUUID().toString().take(8)) {
        val client = Nearby.getConnectionsClient(app)
        val endpoints = CopyOnWriteArrayList<String>()
        val got = CopyOnWriteArrayList<JSONObject>()
        private val payloads = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) { got += JSONObject(String(payload.asBytes())) }
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
        }
        private val life = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) { client.acceptConnection(endpointId, payloads) }
            override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) { if (resolution.status.isSuccess) endpoints += endpointId }
            override fun onDisconnected(endpointId: String) { endpoints -= endpointId }
        }
        init {
            client.startAdvertising(id, Protocol.SERVICE_ID, life, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
            client.startDiscovery(Protocol.SERVICE_ID, object : EndpointDiscoveryCallback() {
                override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) = Unit
                override fun onEndpointLost(endpointId: String) = Unit
            }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
            until(what = "$id connected") { endpoints.isNotEmpty() }
        }
        fun send(type: String, body: JSONObject, ttl: Int = Protocol.MAX_TTL, origin: String = id): JSONObject =
            Protocol.envelope(type, origin, body, ttl = ttl).also { e -> endpoints.forEach { client.sendPayload(it, Payload.fromBytes(e.toString().toByteArray())) } }
        fun presence(node: String?) = send(Protocol.T_PRESENCE, JSONObject().put("name", id).put("node", node ?: JSONObject.NULL))
        fun chat(nodeId: String, text: String, drop: Boolean = false, expires: Long = 0) = send(Protocol.T_CHAT, JSONObject()
            .put("nodeId", nodeId).put("channelId", textChannelOf(nodeId)).put("id", UUID.randomUUID().toString()).put("text", text)
            .put("ts", System.currentTimeMillis()).put("name", id).put("drop", drop).put("expires", expires))
        fun await(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
            var hit: JSONObject? = null
            until(what = "$type at $id") { hit = got.firstOrNull { it.optString("type") == type && match(it.getJSONObject("body")) }; hit != null }
            return hit!!
        }
        fun leave() = client.stopAllEndpoints()
    }

    @Before fun up() {
        Fresh.device()
        Settings.init(app); Identity.init(app)
        Settings.update { copy(net = NetMode.LOCAL) }
        engine = Engine.get(app).apply { start() }
    }

    @After fun down() = engine.stop()

    private fun messages(nodeId: String): List<String> { engine.openChannel(textChannelOf(nodeId)); return engine.state.value.messages.map { it.text } }

    @Test
    fun chatGoesBothWaysOverTheMeshAndReachShowsHereThenLost() {
        val n = engine.createNode("field", persistent = false)
        val p = Phone()
        p.presence(n.id)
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
        val a = Phone(); val b = Phone()
        val env = a.chat("somewhere-else", "passing through")
        val fwd = b.await(Protocol.T_CHAT) { it.optString("text") == "passing through" }
        assertEquals(env.getString("msgId"), fwd.getString("msgId"))
        assertEquals(Protocol.MAX_TTL - 1, fwd.getInt("ttl"))
        // a last hop is not passed on
        a.send(Protocol.T_CHAT, JSONObject().put("nodeId", "x").put("id", "last").put("text", "last hop"), ttl = 1)
        val end = System.currentTimeMillis() + 400
        until { System.currentTimeMillis() > end }
        assertFalse(a.got.any { it.optString("msgId") == env.getString("msgId") })
        assertFalse(b.got.any { it.getJSONObject("body").optString("text") == "last hop" })
    }

    @Test
    fun onConnectTheMissingMessagesAreSent() {
        val n = engine.createNode("field", persistent = false)
        engine.sendChat("first", null, false); engine.sendChat("second", null, false)
        val p = Phone()
        val had = engine.state.value.messages.first().id
        p.send(Protocol.T_SYNC, JSONObject().put("nodeId", n.id).put("channelId", textChannelOf(n.id)).put("have", JSONArray(listOf(had))).put("since", 0), ttl = 1)
        val items = p.await(Protocol.T_HISTORY).getJSONObject("body").getJSONArray("items")
        assertEquals(listOf("second"), (0 until items.length()).map { items.getJSONObject(it).getJSONObject("body").getString("text") })
        // and the app asks the newcomer for what it lacks itself
        p.await(Protocol.T_SYNC) { it.optString("nodeId") == n.id }
    }

    @Test
    fun dropsAreCarriedToTheirNodeAndExpiredOnesSwept() {
        val carrier = Phone()
        carrier.chat("their-node", "for them", drop = true, expires = System.currentTimeMillis() + 60_000)
        carrier.chat("their-node", "too late", drop = true, expires = System.currentTimeMillis() + 1_000)
        until(what = "carried") { engine.carried.size == 2 }
        until(5_000, "swept") { engine.carried.size == 1 }
        carrier.leave()
        val member = Phone()
        member.presence("their-node")
        member.await(Protocol.T_CHAT) { it.optString("text") == "for them" }
        assertTrue(engine.carried.isEmpty())
        assertFalse(member.got.any { it.getJSONObject("body").optString("text") == "too late" })
    }

    @Test
    fun eventModeTurnsTheBeaconsOffAndTheMeshOn() {
        engine.stop()
        val beacon = space.constellations.beacon.Beacon(java.io.File(app.filesDir, "beacon")).start()
        Settings.update { copy(net = NetMode.ONLINE, beacons = listOf(beacon.url)) }
        engine.start()
        until(what = "beacon up") { engine.state.value.beacons.single().up }
        val n = engine.createNode("festival", persistent = false)
        Settings.setEventMode(true, n.id)
        until(what = "beacon off") { !engine.state.value.beacons.single().up }
        Phone()
        beacon.stop()
    }

    @Test
    fun aQueuedMessageGoesOutOnRetryOnceSomeoneIsNear() {
        engine.createNode("field", persistent = false)
        engine.sendChat("anyone there?", null, false)
        assertEquals(1, engine.state.value.outbox)
        val p = Phone()
        engine.retryAllQueued()
        p.await(Protocol.T_CHAT) { it.optString("text") == "anyone there?" }
    }
}
