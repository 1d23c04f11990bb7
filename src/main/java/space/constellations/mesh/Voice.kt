package space.constellations.mesh

import java.nio.ByteBuffer
import org.json.JSONObject

// Push-to-talk in a node's voice channel. Audio travels as binary frames, apart from the JSON
// envelopes: a talker's frames go to every beacon (FRAME_AUDIO, passed on at most AUDIO_TTL hops)
// and every nearby endpoint (FRAME_VOICE, at most VOICE_TTL hops). A frame is
//   kind(1) ttl(1) format(1) seq(4) speaker(8) channel length(1) channel(n) ADPCM payload,
// the payload sealed (AFMT_SEALED) when the node is.

/** Joins the focused node's voice channel: playout starts and presence says where you are. */
fun MeshEngine.joinVoice() = op {
    val id = membership.focused ?: return@op
    val audio = ptt ?: PttAudio(ctx).also { a ->
        a.onFrame = { f -> pttLocalFrame(f) }
        a.onError = { m -> pttToastRecompute(m) }
        ptt = a
    }
    voiceChannel = nodes[id]?.voiceChannelId() ?: voiceChannelOf(id)
    audio.setSpeaker(Settings.flow.value.speakerDefault)
    audio.startPlayout()
    sendPresence()
    recompute()
}

fun MeshEngine.leaveVoice() = op {
    stopTalking()
    ptt?.stopPlayout()
    voiceChannel = null
    talkers.clear()
    sendPresence()
    recompute()
}

/**
 * Starts sending your voice. Someone else holding the floor (heard within [Protocol.PTT_STALE_MS])
 * keeps it: you are told who is talking.
 */
fun MeshEngine.startTalking() = op {
    val ch = voiceChannel ?: return@op
    val now = System.currentTimeMillis()
    talkers.entries.firstOrNull { it.key != Identity.deviceId && now - it.value < Protocol.PTT_STALE_MS }?.let {
        return@op toast("${people[it.key]?.name ?: "someone"} is talking")
    }
    if (ptt?.isCapturing == true) return@op
    ptt?.startCapture()
    micActive?.invoke(true)
    emit(Protocol.T_PTT, jsonOf("nodeId" to nodeOfChannel(ch), "channel" to ch, "on" to true), nodeOfChannel(ch))
    recompute()
}

fun MeshEngine.stopTalking() = op {
    val a = ptt ?: return@op
    if (!a.isCapturing) return@op
    a.stopCapture()
    micActive?.invoke(false)
    voiceChannel?.let { ch -> emit(Protocol.T_PTT, jsonOf("nodeId" to nodeOfChannel(ch), "channel" to ch, "on" to false), nodeOfChannel(ch)) }
    recompute()
}

/** Whether your voice is going out now. */
fun MeshEngine.isTalking(): Boolean = ptt?.isCapturing == true

/** Loudspeaker or earpiece for playout. */
fun MeshEngine.setSpeaker(on: Boolean) { ptt?.setSpeaker(on) }

/** How loud a person is speaking now, 0..1. */
fun MeshEngine.levelOf(deviceId: String): Float = ptt?.levelOf(Protocol.fnv64(deviceId)) ?: 0f

/** Mutes one speaker on this phone only. */
fun MeshEngine.toggleLocalMute(deviceId: String) = op {
    if (!localMuted.remove(deviceId)) { localMuted += deviceId; ptt?.dropSpeaker(Protocol.fnv64(deviceId)) }
    recompute()
}

/** Takes someone off a node's voice channel: for its owner and mods. */
fun MeshEngine.disconnectFromVoice(nodeId: String, deviceId: String) = op {
    val n = nodes[nodeId] ?: return@op
    if (!isModOrOwner(n, Identity.deviceId)) return@op toast("only the owner and mods can do that")
    emit(Protocol.T_PTT, jsonOf("nodeId" to nodeId, "channel" to n.voiceChannelId(), "disconnect" to deviceId), nodeId)
    people[deviceId]?.let { people[deviceId] = it.copy(voiceChannelId = null) }
    recompute()
}

/** A captured frame of ours goes out on every transport. */
fun MeshEngine.onLocalAudioFrame(f: ByteArray) = op {
    val ch = voiceChannel ?: return@op
    val nodeId = nodeOfChannel(ch)
    val rate = ptt?.outRate ?: Protocol.PCM_RATE
    var format = if (rate == 8000) Protocol.AFMT_ADPCM_8K else Protocol.AFMT_ADPCM_16K
    var payload = f
    val key = sealingKey(nodeId)
    if (key != null) { payload = NodeCrypto.sealBytes(key, f) ?: return@op; format = format or Protocol.AFMT_SEALED }
    val seq = voiceSeq++
    talkers[Identity.deviceId] = System.currentTimeMillis()
    if (nodes[nodeId]?.localOnly != true) {
        val b = frame(Protocol.FRAME_AUDIO, Protocol.AUDIO_TTL, format, seq, Identity.deviceId, ch, payload)
        beacons.values.filter { it.isUp() }.forEach { it.send(b) }
    }
    val m = frame(Protocol.FRAME_VOICE, Protocol.VOICE_TTL, format, seq, Identity.deviceId, ch, payload)
    radio.endpoints.forEach { radio.send(it, m) }
}

private fun frame(kind: Int, ttl: Int, format: Int, seq: Int, deviceId: String, ch: String, payload: ByteArray): ByteArray {
    val c = ch.toByteArray(Charsets.UTF_8)
    return ByteBuffer.allocate(16 + c.size + payload.size).put(kind.toByte()).put(ttl.toByte()).put(format.toByte())
        .putInt(seq).putLong(Protocol.fnv64(deviceId)).put(c.size.toByte()).put(c).put(payload).array()
}

/** A frame that arrived: played when it's our channel and its speaker isn't muted, passed on while it has hops. */
internal fun MeshEngine.voiceFrame(bytes: ByteArray, via: Via) {
    if (bytes.size < 16) return
    val b = ByteBuffer.wrap(bytes)
    val kind = b.get().toInt(); val ttl = b.get().toInt(); val format = b.get().toInt() and 0xff
    val seq = b.int; val key = b.long
    val c = ByteArray(b.get().toInt() and 0xff).also { b.get(it) }
    val ch = String(c, Charsets.UTF_8)
    if (kind != Protocol.FRAME_VOICE && kind != Protocol.FRAME_AUDIO) return
    if (key == Protocol.fnv64(Identity.deviceId)) return
    // each frame once: a speaker's sequence only moves on
    if ((forwardedSeq[key] ?: -1) >= seq) return
    forwardedSeq[key] = seq
    if (ttl > 1) {
        val out = bytes.copyOf().also { it[1] = (ttl - 1).toByte() }
        radio.endpoints.filter { via != Via.Endpoint(it) }.forEach { radio.send(it, out) }
    }
    if (ch != voiceChannel) return
    val who = people.values.firstOrNull { Protocol.fnv64(it.deviceId) == key }?.deviceId
    if (who != null) { if (who in localMuted) return; talkers[who] = System.currentTimeMillis() }
    var payload = bytes.copyOfRange(b.position(), bytes.size)
    if (format and Protocol.AFMT_SEALED != 0) {
        val k = roomKeys[nodeOfChannel(ch)] ?: return
        payload = NodeCrypto.openBytes(k, payload) ?: return
    }
    ptt?.feed(key, seq, payload, if (format and 0x7f == Protocol.AFMT_ADPCM_8K) 8000 else Protocol.PCM_RATE)
}

/** Talk start and stop, and a disconnect by the node's owner or a mod. */
internal fun MeshEngine.pttArrived(body: JSONObject, origin: String) {
    val n = nodes[body.optString("nodeId")] ?: return
    val target = body.optString("disconnect")
    if (target.isNotEmpty()) {
        if (!isModOrOwner(n, origin)) return
        if (target == Identity.deviceId && voiceChannel == n.voiceChannelId()) {
            leaveVoice(); toast("you were taken off voice in ${n.name}")
        } else people[target]?.let { people[target] = it.copy(voiceChannelId = null) }
        return
    }
    if (body.optBoolean("on")) talkers[origin] = System.currentTimeMillis() else talkers -= origin
}

/** Poor playout (many frames concealed) turns our uplink down to 8 kHz; a clean one back up. */
internal fun MeshEngine.adaptVoiceRate() {
    val a = ptt ?: return
    a.outRate = if (a.lossHint > 0.15f) 8000 else Protocol.PCM_RATE
}
