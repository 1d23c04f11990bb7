/*
 * Plays a phone nearby in tests, through the Nearby Connections client. On construction it
 * advertises under its id and discovers on Protocol's service id with the P2P_CLUSTER strategy,
 * accepts every connection initiated to it, and blocks until some endpoint is connected. Received
 * payloads are split as in Peer: bytes starting with '{' become JSON in got, the rest go to
 * frames. send builds an envelope with a hop limit and sends it as a byte payload to every
 * connected endpoint, and await polls got.
 */
package space.constellations

import android.content.Context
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
import org.json.JSONObject
import space.constellations.mesh.Protocol
import space.constellations.mesh.textChannelOf

/** A phone of the test's: its own client on the medium, advertising and discovering. */
class Phone(app: Context, val id: String = "~" + UUID.randomUUID().toString().take(8)) {
    val client = Nearby.getConnectionsClient(app)
    /**
     * Connected endpoint ids, added on a successful connection result and removed on disconnect;
     * send() fans out to all of them.
     */
    val endpoints = CopyOnWriteArrayList<String>()
    val got = CopyOnWriteArrayList<JSONObject>()
    /** Binary voice frames that reached this phone. */
    val frames = CopyOnWriteArrayList<ByteArray>()
    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            val b = payload.asBytes()
            // An empty payload goes to frames.
            if (b.isNotEmpty() && b[0] == '{'.code.toByte()) got += JSONObject(String(b)) else frames += b
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }
    private val life = object : ConnectionLifecycleCallback() {
        // Every initiated connection is accepted, with its payloads routed to the callback above.
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) { client.acceptConnection(endpointId, payloads) }
        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) { if (resolution.status.isSuccess) endpoints += endpointId }
        override fun onDisconnected(endpointId: String) { endpoints -= endpointId }
    }
    init {
        client.startAdvertising(id, Protocol.SERVICE_ID, life, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        client.startDiscovery(Protocol.SERVICE_ID, object : EndpointDiscoveryCallback() {
            // The discovery callbacks do nothing; endpoints enter the list only through the
            // lifecycle callback.
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) = Unit
            override fun onEndpointLost(endpointId: String) = Unit
        }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        // The constructor returns only once an endpoint is connected, or fails after until()'s
        // default ten seconds.
        until(what = "$id connected") { endpoints.isNotEmpty() }
    }
    /**
     * ttl defaults to Protocol.MAX_TTL, and origin may be set to claim another sender. With no
     * endpoint connected nothing goes out, but the envelope is still returned.
     */
    fun send(type: String, body: JSONObject, ttl: Int = Protocol.MAX_TTL, origin: String = id): JSONObject =
        Protocol.envelope(type, origin, body, ttl = ttl).also { e -> endpoints.forEach { client.sendPayload(it, Payload.fromBytes(e.toString().toByteArray())) } }
    fun presence(node: String?) = send(Protocol.T_PRESENCE, JSONObject().put("name", id).put("node", node ?: JSONObject.NULL))
    /**
     * drop and expires go in the body as given; by default a post is not dropped and expires is 0.
     */
    fun chat(nodeId: String, text: String, drop: Boolean = false, expires: Long = 0) = send(Protocol.T_CHAT, JSONObject()
        .put("nodeId", nodeId).put("channelId", textChannelOf(nodeId)).put("id", UUID.randomUUID().toString()).put("text", text)
        .put("ts", System.currentTimeMillis()).put("name", id).put("drop", drop).put("expires", expires))
    fun await(type: String, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var hit: JSONObject? = null
        // The body is read with getJSONObject, so every envelope scanned must carry one.
        until(what = "$type at $id") { hit = got.firstOrNull { it.optString("type") == type && match(it.getJSONObject("body")) }; hit != null }
        return hit!!
    }
    /**
     * Disconnects this phone from its endpoints.
     */
    fun leave() = client.stopAllEndpoints()
}
