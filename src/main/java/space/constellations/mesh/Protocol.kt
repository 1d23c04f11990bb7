package space.constellations.mesh

import java.util.UUID
import org.json.JSONObject

/**
 * Wire protocol: JSON envelopes, versioned. Everything any node sends is
 * an [envelope]; everything it receives is routed by `type`.
 *
 * Envelope: { v, type, msgId, origin, ttl, body }
 */
object Protocol {
    const val SERVICE_ID = "space.constellations.nearby.v1"
    const val MAX_TTL = 6         // default hop budget of an envelope
    const val TICK_MS = 2000L
    const val PRESENCE_INTERVAL_MS = 4000L
    const val STALE_MS = 15000L
    const val SEEN_CACHE = 1500
    const val VOICE_TTL = 4       // push-to-talk hops — kept low
    const val AUDIO_TTL = 2

    // ── Voice (push-to-talk) ──
    const val FRAME_VOICE = 1
    const val FRAME_AUDIO = 2
    const val FRAME_AUDIO2 = 3
    const val AFMT_ADPCM_8K = 0
    const val AFMT_ADPCM_16K = 1
    const val AFMT_SEALED = 128
    const val PCM_RATE = 16000
    const val PCM_FRAME = 320     // 20ms @ 16kHz
    const val PTT_STALE_MS = 2500L  // talker silent this long → you may break in
    const val VOICE_CHUNK = 28000

    // ── Delta sync ──
    const val T_SYNC = "sync"          // "give me msgIds you're missing"
    const val T_NODE_CREATE = "node_create"  // channel definition
    const val T_KICK = "kick"
    const val T_MIRROR = "mirror"        // a bridge relaying a bridged message
    const val T_NODE_CLOSE = "node_close"
    const val T_REACT = "react"
    const val T_PTT = "ptt"

    // ── Chat ──
    const val T_CHAT = "chat"
    const val T_EDIT = "edit"
    const val T_DELETE = "delete"
    const val T_HISTORY_REQ = "history_req"
    const val T_HISTORY = "history"
    const val T_PRESENCE = "presence"

    // ── Infrastructure ──
    const val T_MIRRORED = "mirrored"
    const val T_NODE_ACTIVITY = "node_activity"
    const val T_TYPING = "typing"      // ephemeral typing indicator
    const val T_ACK = "ack"            // hop-by-hop acknowledgement
    const val T_READ = "read"          // read receipts
    const val T_WHISPER = "whisper"    // private message
    const val T_SEARCH_REQ = "search_req"
    const val T_SEARCH = "search"
    const val T_PING = "ping"
    const val T_PONG = "pong"
    const val T_JOIN = "join"
    const val T_LEAVE = "leave"
    const val T_PIN = "pin"

    /** Message types treated as secured. */
    val SECURED: Set<String> = setOf(T_KICK, T_NODE_CLOSE, T_NODE_CREATE)

    /** Message types whose bodies may be sealed. */
    val SEALABLE: Set<String> = setOf(T_CHAT, T_EDIT, T_DELETE, T_REACT, T_WHISPER, T_PIN, T_TYPING)

    /** 64-bit FNV-1a hash over the string's UTF-16 chars. */
    fun fnv64(s: String): Long {
        // The standard FNV-1a 64-bit offset basis, written as a signed Long.
        var h = -3750763034362895579L
        for (c in s) {
            // Xor before multiply is what makes this FNV-1a, and the multiply wraps on overflow by
            // design. Chars go in as UTF-16 code units, not UTF-8 bytes, so any peer must hash the
            // same units to match.
            h = (h xor c.code.toLong()) * 1099511628211L
        }
        return h
    }

    /** The canonical byte string a sender signs / the recipient verifies: type, msgId,
     *  origin, then the body's keys in sorted order, excluding embedded sig/pk. */
    fun canonicalBytes(type: String, msgId: String, origin: String, body: JSONObject): ByteArray {
        val sb = StringBuilder()
        sb.append(type).append('\n').append(msgId).append('\n').append(origin)
        // The signature fields sit inside the body they sign, so they are left out. Sorting makes
        // the bytes independent of the JSON object's key order.
        body.keys().asSequence().filter { it != "sig" && it != "pk" }.toList().sorted().forEach { k ->
            sb.append('\n').append(k).append('=')
            // A JSON null and an empty string produce the same bytes here.
            sb.append(if (body.isNull(k)) "" else body.opt(k).toString())
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    fun envelope(
        type: String,
        origin: String,
        body: JSONObject,
        msgId: String = UUID.randomUUID().toString(),
        ttl: Int = MAX_TTL,
    ): JSONObject = JSONObject().apply {
        put("v", 1)
        put("type", type)
        put("msgId", msgId)
        put("origin", origin)
        put("ttl", ttl)
        put("body", body)
    }
}

/**
 * Kotlin nulls become JSONObject.NULL so the key stays present, because org.json drops a key put
 * with null.
 */
fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { put(it.first, it.second ?: JSONObject.NULL) } }

/** Optional string field — absent, JSON-null, and empty all read as null. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").ifEmpty { null } else null
