/*
 * Gives the tests a polling wait and a second client on the beacon. until() alternates checking a
 * condition with advancing the Robolectric main looper by 20 ms and sleeping 20 ms of real time,
 * so posted UI work and network threads both make progress, and throws an AssertionError naming
 * [what] after the deadline. Peer opens a WebSocket in its constructor and blocks until it is
 * open. Every text message, and every binary one starting with '{', is parsed into got; other
 * binary messages go to frames. send builds envelopes through Protocol, signing SECURED types, and
 * await scans got.
 */
package space.constellations

import android.os.Looper
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import space.constellations.mesh.Protocol

/** Lets the main looper and real time run until [cond] holds, or fails after [ms]. */
fun until(ms: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        // The deadline is checked only after a failed check, so a condition that holds at once
        // never times out.
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** A second phone played by the test: its own Ed25519 key, speaking the protocol over a WebSocket. */
class Peer(url: String, val name: String = "peer") {
    private val spec = EdDSANamedCurveTable.getByName("Ed25519")
    /**
     * The 32-byte seed is both the private key and, hashed, the source of the peer's id.
     */
    private val seed = java.security.SecureRandom().generateSeed(32)
    private val priv = EdDSAPrivateKey(EdDSAPrivateKeySpec(seed, spec))
    /**
     * The public key goes out Base64-encoded as pk, in presence and in signed bodies.
     */
    val pk: String = Base64.getEncoder().encodeToString(EdDSAPublicKey(EdDSAPublicKeySpec(priv.a, spec)).abyte)
    /**
     * The first 16 bytes of the seed's SHA-256 as lowercase hex, so 32 characters.
     */
    val id: String = MessageDigest.getInstance("SHA-256").digest(seed).take(16).joinToString("") { "%02x".format(it) }
    /**
     * Every JSON envelope received, in arrival order; copy-on-write, so the test thread can scan
     * it while the socket thread appends.
     */
    val got = CopyOnWriteArrayList<JSONObject>()
    /** Binary voice frames that reached this peer. */
    val frames = CopyOnWriteArrayList<ByteArray>()
    /**
     * A read timeout of zero means none, so a socket idle for a whole test stays open.
     */
    private val http = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private val ws: WebSocket

    init {
        // The constructor returns only after onOpen has fired, so send() can be used at once.
        var open = false
        ws = http.newWebSocket(Request.Builder().url(url.replace("ws://", "http://")).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { open = true }
            override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Binary messages are told apart by their first byte: '{' means a JSON envelope;
                // anything else, an empty message included, is kept as a voice frame.
                if (bytes.size > 0 && bytes[0] == '{'.code.toByte()) got += JSONObject(bytes.utf8()) else frames += bytes.toByteArray()
            }
        })
        until(what = "peer connected") { open }
    }

    /**
     * Signs the bytes Protocol.canonicalBytes builds from type, msgId, origin and body with
     * Ed25519, and returns the signature in Base64.
     */
    fun sign(type: String, msgId: String, origin: String, body: JSONObject): String =
        Base64.getEncoder().encodeToString(EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm)).run {
            initSign(priv); update(Protocol.canonicalBytes(type, msgId, origin, body)); sign()
        })

    /** Sends an envelope from this peer (or claiming [origin]); SECURED ones are signed with this peer's key. */
    fun send(type: String, body: JSONObject, origin: String = id, msgId: String = UUID.randomUUID().toString()): JSONObject {
        // pk is put in the body before the signature is computed, and sig after. origin may differ
        // from this peer's id, to claim another sender.
        if (type in Protocol.SECURED) { body.put("pk", pk); body.put("sig", sign(type, msgId, origin, body)) }
        val env = Protocol.envelope(type, origin, body, msgId)
        ws.send(env.toString())
        return env
    }

    fun presence(node: String? = null) = send(Protocol.T_PRESENCE, JSONObject().put("name", name).put("pk", pk).put("node", node ?: JSONObject.NULL))

    /** Waits for an envelope of [type] that [match]es. */
    fun await(type: String, ms: Long = 10_000, match: (JSONObject) -> Boolean = { true }): JSONObject {
        var hit: JSONObject? = null
        // An envelope without a body is matched as an empty object.
        until(ms, "$type at $name") { hit = got.firstOrNull { it.optString("type") == type && match(it.optJSONObject("body") ?: JSONObject()) }; hit != null }
        return hit!!
    }

    fun sendBytes(b: ByteArray) = ws.send(okio.ByteString.of(*b))

    /**
     * Closes with the normal status 1000 and shuts down the client's dispatcher threads.
     */
    fun close() { ws.close(1000, null); http.dispatcher.executorService.shutdown() }
}
