package space.constellations.mesh

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// Whispers and notes: a whisper room's bodies sealed for its peer with DmCrypto, and image, voice
// and haptic notes, the big ones in parts of at most [Protocol.VOICE_CHUNK] bytes. Everything here
// runs under the engine's lock.

const val T_IMAGE = "image"
const val T_VOICE = "voice"
const val T_HAPTIC = "haptic"

/** Types whose bodies are sealed: the protocol's, and the notes. */
internal fun sealable(type: String) = type in Protocol.SEALABLE || type == T_IMAGE || type == T_VOICE || type == T_HAPTIC

/** The whisper key of the other person in [roomId], from their presence; null until it is heard. */
internal fun MeshEngine.whisperKey(roomId: String): String? = dmPeer(roomId)?.let { dmKeys[it] }

/** A whisper room's body sealed for its peer; only the room id stays in clear. Without their key nobody opens it. */
internal fun MeshEngine.sealForPeer(roomId: String, body: JSONObject): JSONObject =
    jsonOf("nodeId" to roomId, "box" to (whisperKey(roomId)?.let { DmCrypto.seal(it, body.toString()) } ?: ""))

/**
 * Opens a whisper room's body from [origin]; null when the room is not the one shared with them,
 * the box does not open with their key, or [Prefs.dmPolicy] refuses them.
 */
internal fun MeshEngine.openFromPeer(origin: String, body: JSONObject): JSONObject? {
    val room = body.optString("nodeId")
    if (room != dmRoomOf(origin) || !whisperAllowed(origin)) return null
    val open = dmKeys[origin]?.let { DmCrypto.open(it, body.optString("box")) } ?: return null
    return runCatching { JSONObject(open).put("nodeId", room) }.getOrNull()
}

/** KNOWN: someone heard in a node you are in, or whom you have verified. */
private fun MeshEngine.whisperAllowed(origin: String): Boolean = when (Settings.flow.value.dmPolicy) {
    DmPolicy.ANYONE -> true
    DmPolicy.KNOWN -> membership.subscribed.any { origin in members[it].orEmpty() } || origin in verified
    DmPolicy.NOBODY -> false
}

// ── notes ──

/** Sends a picked image (JPEG) to the open channel. */
fun MeshEngine.sendImageNote(bytes: ByteArray, w: Int, h: Int) = op {
    val m = noteOf(UUID.randomUUID().toString()) ?: return@op
    val parts = bytes.partsOf()
    appendLocked(m.copy(imagePath = keep(m.id + ".jpg", bytes), imageW = w, imageH = h, imageHave = parts.size, imageTotal = parts.size))
    parts.forEachIndexed { i, p -> emit(T_IMAGE, noteBody(m, i, parts.size, p).put("w", w).put("h", h), m.nodeId) }
    pruneMedia()
    recompute()
}

/** Sends a recorded voice note (ADPCM frames, [ms] long) to the open channel; its id is named by its bytes. */
fun MeshEngine.sendVoiceNote(bytes: ByteArray, ms: Int) = op {
    val id = MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("", transform = ByteHexFormatter)
    val m = noteOf(id) ?: return@op
    val parts = bytes.partsOf()
    appendLocked(m.copy(voicePath = keep(m.id + ".adpcm", bytes), voiceMs = ms))
    parts.forEachIndexed { i, p -> emit(T_VOICE, noteBody(m, i, parts.size, p).put("ms", ms), m.nodeId) }
    pruneMedia()
    recompute()
}

/** Sends a haptic note: alternating on and off times in ms. */
fun MeshEngine.sendHaptic(pattern: List<Int>) = op {
    if (pattern.isEmpty()) return@op
    val m = noteOf(UUID.randomUUID().toString())?.copy(haptic = pattern) ?: return@op
    appendLocked(m)
    emit(T_HAPTIC, noteBody(m, 0, 1, null).put("pattern", JSONArray(pattern)), m.nodeId)
    recompute()
}

/** A note of ours for the open channel, when the room's rules let us post. */
private fun MeshEngine.noteOf(id: String): ChatMessage? {
    val ch = openChannelId ?: return null
    val nodeId = nodeOfChannel(ch)
    val now = System.currentTimeMillis()
    if (!mayPost(nodeId, now)) return null
    return ChatMessage(id = id, nodeId = nodeId, channelId = ch, fromId = Identity.deviceId, fromName = selfName(),
        text = "", ts = now, isSelf = true, whisper = nodeId.startsWith("dm:"))
}

private fun ByteArray.partsOf(): List<ByteArray> =
    (indices step Protocol.VOICE_CHUNK).map { copyOfRange(it, minOf(it + Protocol.VOICE_CHUNK, size)) }.ifEmpty { listOf(this) }

private fun MeshEngine.keep(name: String, bytes: ByteArray): String = File(mediaDir, name).apply { writeBytes(bytes) }.path

private fun noteBody(m: ChatMessage, part: Int, parts: Int, data: ByteArray?) = jsonOf(
    "nodeId" to m.nodeId, "channelId" to m.channelId, "id" to m.id, "ts" to m.ts, "name" to m.fromName,
    "part" to part, "parts" to parts, "data" to data?.let { Base64.getEncoder().encodeToString(it) },
)

/**
 * A haptic note, or a part of an image or voice note: the message shows from its first part and
 * grows ([ChatMessage.imageHave]); once whole it is kept as a file and acknowledged.
 */
internal fun MeshEngine.noteArrived(type: String, env: JSONObject, body: JSONObject, origin: String, via: Via) {
    val nodeId = body.optString("nodeId")
    val n = nodes[nodeId]
    if (!membership.isSubscribed(nodeId) && !nodeId.startsWith("dm:")) return
    if (n != null && !canPost(n, origin)) return
    val id = body.optString("id").ifEmpty { return }
    val ch = body.optString("channelId").ifEmpty { textChannelOf(nodeId) }
    val parts = body.optInt("parts", 1).coerceAtLeast(1)
    val pattern = body.optJSONArray("pattern")?.let { a -> List(a.length()) { a.optInt(it) } }.orEmpty()
    if (history[ch]?.any { it.id == id } != true) arrived(ChatMessage(
        id = id, nodeId = nodeId, channelId = ch, fromId = origin, text = "", ts = body.optLong("ts"),
        fromName = body.optString("name").ifBlank { unnamed(origin) }, whisper = nodeId.startsWith("dm:"),
        imageW = body.optInt("w"), imageH = body.optInt("h"), imageTotal = if (type == T_IMAGE) parts else 0,
        voiceMs = body.optInt("ms"), haptic = pattern, hops = Protocol.MAX_TTL - env.optInt("ttl"), viaRelay = via is Via.Beacon,
    ), n, ping = true)
    if (type == T_HAPTIC) { onHaptic?.invoke(pattern); ack(id, nodeId); return }
    val got = noteParts.getOrPut(id) { arrayOfNulls(parts) }
    val part = body.optInt("part")
    if (part !in got.indices || got[part] != null) return
    got[part] = body.optString("data")
    val have = got.count { it != null }
    val path = if (have < got.size) null else {
        noteParts.remove(id)
        keep(id + if (type == T_IMAGE) ".jpg" else ".adpcm", got.fold(ByteArray(0)) { all, p -> all + Base64.getDecoder().decode(p) })
    }
    changeMessage(jsonOf("channelId" to ch, "id" to id)) { m ->
        if (type == T_IMAGE) m.copy(imageHave = have, imagePath = path) else m.copy(voicePath = path)
    }
    if (path != null) { ack(id, nodeId); pruneMedia() }
}
