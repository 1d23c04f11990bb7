package space.constellations.mesh

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The nearby mesh: this phone advertises and discovers [Protocol.SERVICE_ID], accepts every
 * connection and keeps the connected endpoints. It runs in local mode, in event mode, and
 * whenever no beacon is up.
 */
internal class MeshRadio(private val e: MeshEngine) {
    private var client: ConnectionsClient? = null
    private var discovering = false
    /** Connected endpoints. */
    val endpoints = LinkedHashSet<String>()

    private val strategy = Strategy.P2P_CLUSTER

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) {
            client?.acceptConnection(endpointId, payloads)
        }

        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) {
            if (!resolution.status.isSuccess) return
            e.op {
                endpoints += endpointId
                send(endpointId, e.envelope(Protocol.T_PRESENCE, e.presenceBody(toBeacon = false)))
                e.scope?.launch { connectionResult(e, endpointId) }
                e.recompute()
            }
        }

        override fun onDisconnected(endpointId: String) = e.op {
            endpoints -= endpointId
            // whoever was here through it is gone now, not in 15 s
            e.people.replaceAll { _, p -> if (p.via == endpointId && p.reach == Reach.HERE) p.copy(reach = Reach.LOST, link = 0) else p }
            e.recompute()
        }
    }

    private val discovery = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // both sides find each other; the lower device id asks, so one connection is made
            if (Identity.deviceId < info.endpointName) client?.requestConnection(Identity.deviceId, endpointId, lifecycle)
        }

        override fun onEndpointLost(endpointId: String) = Unit
    }

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            if (payload.type != Payload.Type.BYTES) return
            val bytes = payload.asBytes()
            if (bytes.isNotEmpty() && bytes[0] == '{'.code.toByte()) {
                val env = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return
                e.op { e.receive(env, Via.Endpoint(endpointId)) }
            } else e.op { e.voiceFrame(bytes, Via.Endpoint(endpointId)) }
        }

        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    fun send(endpointId: String, env: JSONObject) = send(endpointId, env.toString().toByteArray(Charsets.UTF_8))
    fun send(endpointId: String, bytes: ByteArray) { client?.sendPayload(endpointId, Payload.fromBytes(bytes)) }

    /**
     * Runs the radio when the mesh is wanted: event mode never lets discovery rest; low power
     * discovers 10 s of every 30.
     */
    fun update(tick: Long) {
        val p = Settings.flow.value
        val want = e.running && (p.net == NetMode.LOCAL || p.eventMode || e.beacons.values.none { it.isUp() })
        if (!want) return stop()
        val c = client ?: Nearby.getConnectionsClient(e.ctx).also {
            client = it
            it.startAdvertising(Identity.deviceId, Protocol.SERVICE_ID, lifecycle, AdvertisingOptions.Builder().setStrategy(strategy).build())
        }
        val rest = p.lowPower && !p.eventMode && (tick * Protocol.TICK_MS) % 30_000L >= 10_000L
        if (!rest && !discovering) {
            c.startDiscovery(Protocol.SERVICE_ID, discovery, DiscoveryOptions.Builder().setStrategy(strategy).build())
            discovering = true
        } else if (rest && discovering) { c.stopDiscovery(); discovering = false }
    }

    fun stop() {
        val c = client ?: return
        c.stopDiscovery(); c.stopAdvertising(); c.stopAllEndpoints()
        client = null; discovering = false; endpoints.clear()
    }
}

// ── sync and drops ──

/** Asks each directly connected phone for what this phone lacks of every joined node. */
fun MeshEngine.syncEverythingSubscribed() = op {
    membership.subscribed.forEach { nodeId ->
        val ch = NodeTextChannel(nodeId)
        val have = history[ch].orEmpty().filterNot(SystemMessagePredicate).map(MessageIdSelector)
        val since = nodes[nodeId]?.retainDays?.takeIf { it > 0 }?.let { System.currentTimeMillis() - it * 86_400_000L } ?: 0L
        val env = envelope(Protocol.T_SYNC, jsonOf("nodeId" to nodeId, "channelId" to ch, "have" to JSONArray(have), "since" to since), ttl = 1)
        radio.endpoints.forEach { radio.send(it, env) }
    }
}

/** A phone asked what it lacks: the missing messages go back to it alone, oldest first, as history. */
internal fun MeshEngine.syncAsked(body: JSONObject, via: Via) {
    if (via !is Via.Endpoint) return
    val nodeId = body.optString("nodeId")
    if (!membership.isSubscribed(nodeId)) return
    val have = body.optJSONArray("have").strings().toSet()
    val missing = history[body.optString("channelId")].orEmpty()
        .filter(MissingMessagesPredicate(have, body.optLong("since"))).sortedWith(SyncTsComparator())
    if (missing.isEmpty()) return
    val items = JSONArray(missing.map { m -> Protocol.envelope(Protocol.T_CHAT, m.fromId, sealedForNode(nodeId, chatBody(m)), ttl = 1) })
    radio.send(via.id, envelope(Protocol.T_HISTORY, jsonOf("nodeId" to nodeId, "items" to items), ttl = 1))
}

/**
 * A newcomer asked for a node's history: an unanchored node's owner answers from what it holds, as a
 * beacon does for an anchored one, to the asker alone: the node's settings, then what was said
 * (none under [HistoryPolicy.NONE]; the newcomer holds [HistoryPolicy.FROM_JOIN] to its join).
 */
internal fun MeshEngine.historyAsked(body: JSONObject, origin: String) {
    val nodeId = body.optString("nodeId")
    val n = nodes[nodeId]?.takeIf { it.ownerId == Identity.deviceId && !it.persistent } ?: return
    // by invite, only those let in
    if (n.access == Access.INVITE && origin !in n.allowed && origin !in n.mods) return
    val said = if (n.historyPolicy == HistoryPolicy.NONE) emptyList() else history[textChannelOf(nodeId)].orEmpty()
        .filter(MissingMessagesPredicate(emptySet(), body.optLong("since"))).sortedWith(SyncTsComparator())
    val items = listOfNotNull(nodeEnvs[nodeId]?.let { JSONObject(it) }) +
        said.map { m -> Protocol.envelope(Protocol.T_CHAT, m.fromId, sealedForNode(nodeId, chatBody(m)), ttl = 1) }
    transmit(envelope(Protocol.T_HISTORY, jsonOf("nodeId" to nodeId, "to" to origin, "items" to JSONArray(items))), nodeId)
}

/** A drop for a node this phone is not in: carried until it can be handed on, or expires. */
internal fun MeshEngine.carry(env: JSONObject, nodeId: String, expires: Long) {
    if (carried.any { it.msgId == env.optString("msgId") }) return
    carried += MeshEngine.Carried(env.optString("msgId"), nodeId, env.toString(), expires)
    saveCarried()
}

/** Hands the drops carried for the node the phone at [endpointId] is in. */
fun MeshEngine.offerCarriedDrops(endpointId: String) = op {
    val there = people.values.firstOrNull { it.via == endpointId && it.reach == Reach.HERE }?.joinedNodeId ?: return@op
    val handed = carried.filter { it.nodeId == there }
    handed.forEach { radio.send(endpointId, JSONObject(it.env)) }
    if (carried.removeAll(handed.toSet())) saveCarried()
}

/** Drops past their expiry are thrown away, carried or in a room's history. */
internal fun MeshEngine.sweepCarried() {
    val now = System.currentTimeMillis()
    if (carried.removeAll(SweepCarriedExpired(now))) saveCarried()
    history.forEach { (ch, list) -> if (list.removeAll { it.drop && it.expires in 1..now }) saveHistory(ch) }
}
