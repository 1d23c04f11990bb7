/*
 * Beacon stand-in: a small relay written for this project from what the app expects of a beacon,
 * not a copy of any real one. One port, served by okhttp's MockWebServer (an HTTP + WebSocket
 * server from Maven Central):
 *   /mesh          WebSocket: every frame (text or binary) goes to every other client; a ping gets
 *                  its pong; the envelopes of anchored nodes are kept and a history_req is answered
 *                  with them.
 *   /beacon.json   name, motd, pubKey (its own Ed25519 key, made at first start and kept), peers.
 *   /update.json   and the file itself, when started with a build to offer.
 * Run: ./run.sh beacon <port> [data dir] [build file tag]
 */
package space.constellations.beacon

import java.io.File
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import org.json.JSONArray
import org.json.JSONObject

class Beacon(
    private val dataDir: File,
    val name: String = "beacon",
    val motd: String = "a beacon for testing",
    /** A build to offer: its tag and file. */
    private val update: Pair<String, File>? = null,
) {
    private val server = MockWebServer()
    private val clients = CopyOnWriteArrayList<WebSocket>()
    /** Device id a client speaks for, learned from the origin of its envelopes. */
    private val origins = ConcurrentHashMap<WebSocket, String>()
    private val anchored = ConcurrentHashMap.newKeySet<String>()
    /** Kept envelopes of anchored nodes, oldest first. */
    private val kept = CopyOnWriteArrayList<JSONObject>()
    private val historyFile = File(dataDir, "history.jsonl")

    val pubKey: String

    init {
        dataDir.mkdirs()
        val spec = EdDSANamedCurveTable.getByName("Ed25519")
        val keyFile = File(dataDir, "beacon.key")
        if (!keyFile.exists()) keyFile.writeBytes(java.security.SecureRandom().generateSeed(32))
        val priv = EdDSAPrivateKey(EdDSAPrivateKeySpec(keyFile.readBytes(), spec))
        pubKey = java.util.Base64.getEncoder().encodeToString(EdDSAPublicKey(EdDSAPublicKeySpec(priv.a, spec)).abyte)
        if (historyFile.exists()) historyFile.readLines().filter { it.isNotBlank() }.forEach { keep(JSONObject(it), write = false) }
    }

    /** The URL the app dials: ws://127.0.0.1:<port>/mesh. */
    val url: String get() = "ws://127.0.0.1:${server.port}/mesh"

    fun start(port: Int = 0): Beacon {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path?.substringBefore('?')) {
                "/mesh" -> MockResponse().withWebSocketUpgrade(Relay())
                "/beacon.json" -> json(JSONObject().put("name", name).put("motd", motd).put("pubKey", pubKey)
                    .put("peers", JSONArray(origins.values.distinct())))
                "/update.json" -> update?.let { (tag, f) -> json(JSONObject().put("tag", tag).put("url", "/files/${f.name}")) }
                    ?: MockResponse().setResponseCode(404)
                "/files/${update?.second?.name}" -> update?.let { MockResponse().setBody(Buffer().write(it.second.readBytes())) }
                    ?: MockResponse().setResponseCode(404)
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() {
        clients.forEach { it.close(1001, "beacon going down") }
        runCatching { server.shutdown() }
    }

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())

    private inner class Relay : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) { clients += webSocket }
        override fun onMessage(webSocket: WebSocket, text: String) = onFrame(webSocket, text.encodeUtf8())
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = onFrame(webSocket, bytes)
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); gone(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
    }

    private fun gone(ws: WebSocket) { clients -= ws; origins -= ws }

    private fun onFrame(from: WebSocket, frame: ByteString) {
        // JSON envelopes start with '{'; anything else (voice frames) is only passed on.
        val env = if (frame.size > 0 && frame[0] == '{'.code.toByte()) runCatching { JSONObject(frame.utf8()) }.getOrNull() else null
        if (env != null) {
            env.optString("origin").takeIf { it.isNotEmpty() }?.let { origins[from] = it }
            val body = env.optJSONObject("body") ?: JSONObject()
            when (env.optString("type")) {
                "ping" -> { from.send(reply("pong", JSONObject().put("ping", env.optString("msgId")))); return }
                "history_req" -> {
                    val nodeId = body.optString("nodeId")
                    if (nodeId in anchored) {
                        val items = JSONArray(kept.filter { it.optJSONObject("body")?.optString("nodeId") == nodeId })
                        from.send(reply("history", JSONObject().put("nodeId", nodeId).put("items", items)))
                    }
                }
                "node_create" -> body.optJSONObject("node")?.let { n ->
                    if (n.optBoolean("persistent") && !n.optBoolean("localOnly")) anchored += n.optString("id")
                    else if (anchored.remove(n.optString("id"))) forget(n.optString("id"))
                }
                "node_close" -> if (anchored.remove(body.optString("nodeId"))) forget(body.optString("nodeId"))
            }
            if (body.optString("nodeId") in anchored && env.optString("type") in KEPT) keep(env, write = true)
        }
        clients.forEach { if (it !== from) it.send(frame) }
    }

    private fun reply(type: String, body: JSONObject) = JSONObject().put("v", 1).put("type", type)
        .put("msgId", java.util.UUID.randomUUID().toString()).put("origin", "beacon").put("ttl", 0).put("body", body).toString()

    private fun keep(env: JSONObject, write: Boolean) {
        val body = env.optJSONObject("body") ?: return
        if (env.optString("type") == "node_create") body.optJSONObject("node")?.let { anchored += it.optString("id") }
        if (kept.any { it.optString("msgId") == env.optString("msgId") }) return
        kept += env
        if (write) historyFile.appendText(env.toString() + "\n")
    }

    private fun forget(nodeId: String) {
        kept.removeAll { it.optJSONObject("body")?.optString("nodeId") == nodeId }
        historyFile.writeText(kept.joinToString("") { it.toString() + "\n" })
    }

    companion object {
        /** What an anchored node keeps: its settings and everything said in it. */
        val KEPT = setOf("node_create", "chat", "edit", "delete", "react", "pin")

        @JvmStatic fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8787
            val dir = File(args.getOrNull(1) ?: "target/beacon-$port")
            val update = args.getOrNull(2)?.let { f -> (args.getOrNull(3) ?: "v126") to File(f) }
            val b = Beacon(dir, update = update).start(port)
            println("beacon up at ${b.url} (key ${b.pubKey})")
            Thread.currentThread().join()
        }
    }
}
