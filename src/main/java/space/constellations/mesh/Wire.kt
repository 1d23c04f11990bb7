package space.constellations.mesh

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// The engine's wire: envelopes out (signed, sealed, to every transport) and in (checked, opened,
// handled by type). Everything here runs under the engine's lock.

/** Where an envelope came from: a beacon (by URL) or a nearby endpoint. */
internal sealed class Via {
    data class Beacon(val url: String) : Via()
    data class Endpoint(val id: String) : Via()
}

/** The key a node's messages are sealed with: only while it is sealed, and only the one its owner named. */
internal fun MeshEngine.sealingKey(nodeId: String): ByteArray? =
    roomKeys[nodeId]?.takeIf { k -> nodes[nodeId]?.let { it.sealed && it.kid == NodeCrypto.kidOf(k) } == true }

/** [body] sealed with the node's key when it has one ([sealingKey]), else as it is; `nodeId` stays in clear. */
internal fun MeshEngine.sealedForNode(nodeId: String, body: JSONObject): JSONObject = sealingKey(nodeId)?.let { key ->
    jsonOf("nodeId" to nodeId, "kid" to NodeCrypto.kidOf(key), "sealed" to NodeCrypto.seal(key, body.toString()))
} ?: body

/** Builds an envelope of ours: SEALABLE bodies sealed with the node's key, SECURED ones signed. */
internal fun MeshEngine.envelope(type: String, body: JSONObject, nodeId: String? = null, ttl: Int = Protocol.MAX_TTL): JSONObject {
    val msgId = UUID.randomUUID().toString()
    var b = body
    if (sealable(type) && nodeId != null) b = sealedForNode(nodeId, body)
    if (sealable(type) && nodeId?.startsWith("dm:") == true) b = sealForPeer(nodeId, body)
    if (type in Protocol.SECURED) {
        b.put("pk", Identity.publicKeyB64)
        b.put("sig", Identity.sign(Protocol.canonicalBytes(type, msgId, Identity.deviceId, b)))
    }
    return Protocol.envelope(type, Identity.deviceId, b, msgId, ttl)
}

/**
 * Sends an envelope on every transport that is up, except the one it came from; a local-only
 * node's envelopes never reach a beacon. True when it went out somewhere.
 */
internal fun MeshEngine.transmit(env: JSONObject, nodeId: String? = null, except: Via? = null): Boolean {
    rememberSeen(env.optString("msgId"))
    val bytes = env.toString().toByteArray(Charsets.UTF_8)
    var sent = false
    if (nodeId?.let { nodes[it]?.localOnly } != true) {
        beacons.values.filter { it.isUp() && except != Via.Beacon(it.url) }.forEach { it.send(bytes); sent = true }
    }
    radio.endpoints.filter { except != Via.Endpoint(it) }.forEach { radio.send(it, bytes); sent = true }
    return sent
}

/** Builds and sends one envelope of ours. */
internal fun MeshEngine.emit(type: String, body: JSONObject, nodeId: String? = null): JSONObject =
    envelope(type, body, nodeId).also { transmit(it, nodeId) }

/** Keeps the last [Protocol.SEEN_CACHE] message ids; false when [msgId] was seen before. */
internal fun MeshEngine.rememberSeen(msgId: String): Boolean {
    if (!seen.add(msgId)) return false
    if (seen.size > Protocol.SEEN_CACHE) seen.iterator().let { it.next(); it.remove() }
    return true
}

/** A signed envelope checks out: the signature is good and the key is the one pinned for its origin. */
internal fun MeshEngine.verified(type: String, msgId: String, origin: String, body: JSONObject): Boolean {
    val pk = body.optString("pk"); val sig = body.optString("sig")
    if (pk.isEmpty() || sig.isEmpty()) return false
    if (!Identity.verify(pk, Protocol.canonicalBytes(type, msgId, origin, body), sig)) return false
    return pinKey(origin, pk)
}

/** Pins [pk] for [deviceId] on first sight; false when another key is pinned. */
internal fun MeshEngine.pinKey(deviceId: String, pk: String): Boolean {
    val pinned = pinnedKeys[deviceId]
    if (pinned == null) { pinnedKeys[deviceId] = pk; saveKeys(); return true }
    return pinned == pk
}

internal fun MeshEngine.isModOrOwner(n: Node, id: String) = n.ownerId == id || id in n.mods

/** Handles one envelope that arrived. */
internal fun MeshEngine.receive(env: JSONObject, via: Via, fromHistory: Boolean = false) {
    val type = env.optString("type")
    val msgId = env.optString("msgId")
    val origin = env.optString("origin")
    var body = env.optJSONObject("body") ?: return
    if (origin == Identity.deviceId || msgId.isEmpty()) return
    // history is taken whole: what was passed by before joining comes again there
    if (!rememberSeen(msgId) && !fromHistory) {
        // a resent chat or whisper that this phone takes is acknowledged again, by its envelope id (a
        // sealed body's id can't be read here): the first ack may have been lost
        val room = body.optString("nodeId")
        val taken = when (type) {
            Protocol.T_CHAT -> membership.isSubscribed(room) && nodes[room]?.let { canPost(it, origin) } != false &&
                (!body.has("sealed") || sealingKey(room) != null)
            Protocol.T_WHISPER -> openFromPeer(origin, body) != null
            else -> false
        }
        if (taken) ack(msgId, room)
        return
    }
    if (type in Protocol.SECURED && !verified(type, msgId, origin, body)) return
    val nodeId = body.optString("nodeId")
    if (!fromHistory) forward(env, via, nodeId)
    if (body.has("sealed")) {
        val key = roomKeys[nodeId]?.takeIf { NodeCrypto.kidOf(it) == body.optString("kid") }
        val open = key?.let { NodeCrypto.open(it, body.optString("sealed")) }
        if (open == null) {
            if (type == Protocol.T_CHAT) lockedArrived(env, body, origin, via)
            return
        }
        body = JSONObject(open)
    }
    if (sealable(type) && nodeId.startsWith("dm:")) body = openFromPeer(origin, body) ?: return
    val node = nodes[nodeId]
    if (node != null && origin in node.banned && type != Protocol.T_NODE_CREATE) return
    when (type) {
        Protocol.T_PRESENCE -> presence(origin, body, via, env.optInt("ttl"))
        Protocol.T_NODE_CREATE -> nodeCreate(env, body, origin)
        Protocol.T_NODE_ACTIVITY -> body.optJSONObject("node")?.let { o ->
            if (nodes[o.optString("id")] == null) runCatching { nodeFromJson(o) }.getOrNull()?.let { nodes[it.id] = it; saveNodes() }
        }
        Protocol.T_JOIN -> joined(origin, body)
        Protocol.T_LEAVE -> {
            members[nodeId]?.remove(origin)
            people[origin]?.let { if (it.joinedNodeId == nodeId) people[origin] = it.copy(joinedNodeId = null) }
        }
        Protocol.T_CHAT -> chatArrived(env, body, origin, via, fromHistory)
        Protocol.T_ACK -> acked(body.optString("id"), origin)
        Protocol.T_EDIT -> changeMessage(body) { m -> if (m.fromId == origin) m.copy(text = body.optString("text"), edited = true) else m }
        Protocol.T_DELETE -> changeMessage(body) { m ->
            if (m.fromId == origin || (node != null && isModOrOwner(node, origin))) m.copy(deleted = true, text = "") else m
        }
        Protocol.T_REACT -> reactionArrived(body, origin)
        Protocol.T_READ -> readArrived(body, origin)
        Protocol.T_KICK -> kicked(body, origin)
        Protocol.T_NODE_CLOSE -> if (node != null && node.ownerId == origin) closed(node)
        // history for this phone (an owner's answer names its asker): a node being prepared for offline is ready
        Protocol.T_HISTORY -> if (body.optString("to", Identity.deviceId) == Identity.deviceId) {
            body.optJSONArray("items")?.let { a ->
                for (i in 0 until a.length()) a.optJSONObject(i)?.let { historyItem(it, via) }
            }
            if (preparing.remove(nodeId)) { offlineReadyAt[nodeId] = System.currentTimeMillis(); saveOffline() }
        }
        Protocol.T_HISTORY_REQ -> historyAsked(body, origin)
        Protocol.T_SYNC -> syncAsked(body, via)
        Protocol.T_PTT -> pttArrived(body, origin)
        Protocol.T_WHISPER -> chatArrived(env, body, origin, via, fromHistory)
        Protocol.T_PIN -> pinArrived(body, origin)
        Protocol.T_TYPING -> typingArrived(body, origin)
        Protocol.T_SEARCH_REQ -> searchAsked(body, origin)
        Protocol.T_SEARCH -> searchAnswered(body)
        T_IMAGE, T_VOICE, T_HAPTIC -> noteArrived(type, env, body, origin, via)
        Protocol.T_PONG -> pendingPings.remove(body.optString("ping"))?.let { (url, at) ->
            beaconMeta.getOrPut(url) { BeaconMeta() }.rttMs = System.currentTimeMillis() - at
        }
    }
    if (!fromHistory) recompute()
}

/**
 * Passes a foreign envelope on with one hop less, never back where it came from: over the mesh to
 * the other endpoints, and from the mesh to the beacons (a beacon relays to its own clients).
 */
private fun MeshEngine.forward(env: JSONObject, via: Via, nodeId: String) {
    val ttl = env.optInt("ttl")
    if (ttl <= 1) return
    val fwd = JSONObject(env.toString()).put("ttl", ttl - 1)
    val bytes = fwd.toString().toByteArray(Charsets.UTF_8)
    radio.endpoints.filter { via != Via.Endpoint(it) }.forEach { radio.send(it, bytes) }
    if (via is Via.Endpoint && nodes[nodeId]?.localOnly != true) beacons.values.filter { it.isUp() }.forEach { it.send(bytes) }
}

/** An item of a beacon's (or an owner's) history, taken as the node's history policy allows. */
private fun MeshEngine.historyItem(item: JSONObject, via: Via) {
    val nodeId = item.optJSONObject("body")?.optString("nodeId") ?: return
    val n = nodes[nodeId]
    if (item.optString("type") == Protocol.T_CHAT && n != null && n.ownerId != Identity.deviceId) {
        when (n.historyPolicy) {
            HistoryPolicy.NONE -> return
            HistoryPolicy.FROM_JOIN -> if (item.getJSONObject("body").optLong("ts") < (joinedAt[nodeId] ?: 0L)) return
            HistoryPolicy.FULL -> Unit
        }
    }
    receive(item, via, fromHistory = true)
}

// ── presence and people ──

internal fun MeshEngine.presenceBody(toBeacon: Boolean): JSONObject {
    val focus = membership.focused?.takeIf { !toBeacon || nodes[it]?.localOnly != true }
    return jsonOf(
        "name" to selfName(), "status" to (sp.getString("status", "") ?: ""), "node" to focus,
        "pk" to Identity.publicKeyB64, "dk" to DmCrypto.publicKeyB64,
        "tags" to JSONArray(Settings.flow.value.personalityTags), "voice" to voiceChannel,
    )
}

internal fun MeshEngine.sendPresence() {
    val env = envelope(Protocol.T_PRESENCE, presenceBody(toBeacon = true))
    transmit(env)
}

private fun MeshEngine.presence(origin: String, body: JSONObject, via: Via, ttl: Int) {
    val pk = body.optString("pk")
    if (pk.isNotEmpty()) presentedKeys[origin] = pk
    if (pk.isNotEmpty() && !pinKey(origin, pk)) keyChanged += origin else keyChanged -= origin
    body.optString("dk").takeIf { it.isNotEmpty() }?.let { dmKeys[origin] = it }
    tags[origin] = body.optJSONArray("tags").strings()
    val hops = Protocol.MAX_TTL - ttl
    val reach = when (via) {
        is Via.Beacon -> Reach.RELAY
        is Via.Endpoint -> if (hops <= 0) Reach.HERE else Reach.MESH
    }
    body.optStringOrNull("node")?.let { members.getOrPut(it) { LinkedHashSet() } += origin }
    people[origin] = Person(
        deviceId = origin, name = body.optString("name").take(18).ifBlank { unnamed(origin) },
        joinedNodeId = body.optStringOrNull("node"), lastSeen = System.currentTimeMillis(),
        status = body.optString("status").take(40), reach = reach,
        voiceChannelId = body.optStringOrNull("voice"),
        link = when (reach) { Reach.HERE -> 3; Reach.MESH -> 2; Reach.RELAY -> 1; Reach.LOST -> 0 },
        via = when (via) { is Via.Beacon -> httpBaseOf(via.url).substringAfter("://"); is Via.Endpoint -> via.id },
    )
}

// ── nodes ──

/** Sends a node's settings, signed by its owner (us). */
internal fun MeshEngine.announceNode(n: Node) {
    val env = envelope(Protocol.T_NODE_CREATE, jsonOf("nodeId" to n.id, "node" to n.toJson()))
    nodeEnvs[n.id] = env.toString(); saveNodeEnvs()
    transmit(env, n.id)
}

/** Changes a node you own and sends the change; anyone else is told only the owner can. */
internal fun MeshEngine.ownerUpdate(id: String, change: (Node) -> Node): Boolean {
    val n = nodes[id] ?: return false
    if (n.ownerId != Identity.deviceId) { toast("only the owner can change that"); return false }
    val u = change(n).copy(epoch = n.epoch + 1)
    nodes[id] = u
    saveNodes()
    announceNode(u)
    recompute()
    return true
}

private fun MeshEngine.nodeCreate(env: JSONObject, body: JSONObject, origin: String) {
    val n = runCatching { nodeFromJson(body.getJSONObject("node")) }.getOrNull() ?: return
    val old = nodes[n.id]
    // a new node must be made by its owner and is taken once joined (by its link: the map shows only
    // those and listed ones, see announceListed); a known one changed only by its current owner, forward
    if (old == null && (n.ownerId != origin || !membership.isSubscribed(n.id))) return
    if (old != null && (old.ownerId != origin || n.epoch <= old.epoch)) return
    nodes[n.id] = n.copy(lastSeen = maxOf(n.lastSeen, old?.lastSeen ?: 0L))
    nodeEnvs[n.id] = env.toString()
    saveNodes(); saveNodeEnvs()
    val me = Identity.deviceId
    if (membership.isSubscribed(n.id)) {
        if (me in n.banned) { leaveLocked(n.id); toast("you were banned from ${n.name}") }
        else if (old != null && me in old.pending && me in n.allowed) toast("you were let into ${n.name}")
    }
}

private fun MeshEngine.joined(origin: String, body: JSONObject) {
    members.getOrPut(body.optString("nodeId")) { LinkedHashSet() } += origin
    val n = nodes[body.optString("nodeId")] ?: return
    people[origin]?.let { people[origin] = it.copy(joinedNodeId = n.id) }
    // the newcomer learns the node's settings from whoever holds them
    nodeEnvs[n.id]?.let { e -> transmit(JSONObject(e), n.id) }
    // admission is for invite-only nodes: a sealed one is opened by its passphrase
    if (n.ownerId == Identity.deviceId && n.access == Access.INVITE && origin !in n.allowed && origin !in n.pending) {
        ownerUpdate(n.id) { it.copy(pending = it.pending + origin) }
    }
}

private fun MeshEngine.kicked(body: JSONObject, origin: String) {
    val n = nodes[body.optString("nodeId")] ?: return
    val target = body.optString("target")
    // the owner may remove anyone; a mod anyone but the owner and the other mods
    val allowed = n.ownerId == origin || (origin in n.mods && target != n.ownerId && target !in n.mods)
    if (!allowed || target.isEmpty()) return
    val ban = body.optBoolean("ban")
    if (ban) nodes[n.id] = n.copy(banned = n.banned + target, allowed = n.allowed - target)
    if (n.ownerId == Identity.deviceId && ban) ownerUpdate(n.id) { it.copy(banned = it.banned + target, allowed = it.allowed - target) }
    if (target == Identity.deviceId && membership.isSubscribed(n.id)) {
        leaveLocked(n.id)
        toast(if (ban) "you were banned from ${n.name}" else "you were removed from ${n.name}")
    }
    people[target]?.let { if (it.joinedNodeId == n.id) people[target] = it.copy(joinedNodeId = null) }
    members[n.id]?.remove(target)
    saveNodes()
}

/** The owner ended the node: it is gone from this phone too. */
internal fun MeshEngine.closed(n: Node) {
    val was = membership.isSubscribed(n.id)
    deleteLocked(n.id)
    if (was) toast("${n.name} was closed by its owner")
}

// ── chat ──

internal fun MeshEngine.chatBody(m: ChatMessage): JSONObject = jsonOf(
    "nodeId" to m.nodeId, "channelId" to m.channelId, "id" to m.id, "text" to m.text, "ts" to m.ts,
    "name" to m.fromName, "replyTo" to m.replyToId, "replyText" to m.replyText,
    "drop" to m.drop, "expires" to m.expires,
)

internal fun MeshEngine.canPost(n: Node, id: String): Boolean =
    id !in n.banned && (n.postPolicy != PostPolicy.MODS || isModOrOwner(n, id)) &&
        (n.access != Access.INVITE || id == n.ownerId || id in n.allowed || id in n.mods)

private fun MeshEngine.chatArrived(env: JSONObject, body: JSONObject, origin: String, via: Via, fromHistory: Boolean) {
    val nodeId = body.optString("nodeId")
    val n = nodes[nodeId]
    if (!membership.isSubscribed(nodeId) && !nodeId.startsWith("dm:")) {
        if (body.optBoolean("drop") && body.optLong("expires") > System.currentTimeMillis()) carry(env, nodeId, body.optLong("expires"))
        return
    }
    if (n != null && !canPost(n, origin)) return
    val id = body.optString("id").ifEmpty { return }
    val ts = body.optLong("ts")
    // slow mode holds for everyone but the mods
    if (n != null && n.slowModeSec > 0 && !isModOrOwner(n, origin) && !fromHistory) {
        val last = lastPostAt[nodeId + "/" + origin] ?: 0L
        if (ts - last < n.slowModeSec * 1000L) return
    }
    lastPostAt[nodeId + "/" + origin] = ts
    if (!fromHistory) members.getOrPut(nodeId) { LinkedHashSet() } += origin
    val text = body.optString("text")
    val me = selfName()
    val m = ChatMessage(
        id = id, nodeId = nodeId, channelId = body.optString("channelId").ifEmpty { textChannelOf(nodeId) },
        fromId = origin, fromName = body.optString("name").ifBlank { unnamed(origin) }, text = text, ts = ts,
        replyToId = body.optStringOrNull("replyTo"), replyText = body.optStringOrNull("replyText"),
        mentionsMe = Regex("@" + Regex.escape(me) + "\\b", RegexOption.IGNORE_CASE).containsMatchIn(text),
        hops = Protocol.MAX_TTL - env.optInt("ttl"), drop = body.optBoolean("drop"), expires = body.optLong("expires"),
        viaRelay = via is Via.Beacon, whisper = nodeId.startsWith("dm:"),
    )
    if (m.drop && m.expires in 1 until System.currentTimeMillis()) return
    arrived(m, n, ping = !fromHistory)
    if (!fromHistory) ack(id, nodeId)
}

/** A sealed chat whose key this phone lacks: kept locked, opened once the key is entered. */
private fun MeshEngine.lockedArrived(env: JSONObject, body: JSONObject, origin: String, via: Via) {
    val nodeId = body.optString("nodeId")
    if (!membership.isSubscribed(nodeId)) return
    arrived(ChatMessage(
        id = env.optString("msgId"), nodeId = nodeId, channelId = textChannelOf(nodeId), fromId = origin,
        fromName = people[origin]?.name ?: unnamed(origin), text = "", ts = System.currentTimeMillis(),
        locked = true, lane = env.toString(), viaRelay = via is Via.Beacon,
    ), nodes[nodeId], ping = false)
}

/** A message from someone else: into history, then unread, a pulse and maybe a ping. */
internal fun MeshEngine.arrived(m: ChatMessage, n: Node?, ping: Boolean) {
    if (!appendLocked(m)) return
    typing.remove(m.channelId + "/" + m.fromId)
    val onScreen = chatOnScreen && appForeground && openChannelId == m.channelId
    if (onScreen) markReadLocked(m.channelId)
    _pulses.tryEmit(MeshEngine.Pulse(m.nodeId, m.fromId))
    if (ping && !onScreen) maybePing(m, n)
}

private fun MeshEngine.maybePing(m: ChatMessage, n: Node?) {
    val p = Settings.flow.value
    if (Settings.isBlocked(m.fromId) || m.system || m.locked) return
    val direct = m.whisper
    when (p.levelFor(m.channelId, m.nodeId)) {
        NotifLevel.NONE -> if (!direct) return
        NotifLevel.MENTIONS -> if (!direct && !m.mentionsMe) return
        NotifLevel.ALL -> Unit
    }
    if (inQuietHours(p)) return
    onPing?.invoke(MeshEngine.Ping(
        nodeId = m.nodeId, channelId = m.channelId, conversation = n?.name ?: m.fromName,
        senderId = m.fromId, senderName = m.fromName, ts = m.ts,
        text = m.text.ifEmpty { if (m.voiceMs > 0) "voice note" else if (m.haptic.isNotEmpty()) "haptic note" else if (m.imageTotal > 0) "image" else "" },
        direct = direct, loud = direct || m.mentionsMe,
    ))
}

/** Quiet hours run from [Prefs.quietFrom] to [Prefs.quietTo] (minutes of the day), across midnight too. */
internal fun inQuietHours(p: Prefs, now: java.util.Calendar = java.util.Calendar.getInstance()): Boolean {
    if (p.quietFrom < 0 || p.quietTo < 0 || p.quietFrom == p.quietTo) return false
    val m = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
    return if (p.quietFrom < p.quietTo) m >= p.quietFrom && m < p.quietTo else m >= p.quietFrom || m < p.quietTo
}

internal fun MeshEngine.ack(id: String, nodeId: String) {
    if (id.isEmpty()) return
    transmit(envelope(Protocol.T_ACK, jsonOf("id" to id, "nodeId" to nodeId)), nodeId)
}

private fun MeshEngine.acked(ackId: String, origin: String) {
    // a resend is acknowledged by its envelope id: that names the message it carries
    val id = outbox.firstOrNull(MsgIdMatcher(ackId))?.bodyId ?: ackId
    outbox.removeAll(AckBodyMatcher(id)).let { if (it) saveOutbox() }
    val who = acks.getOrPut(id) { HashSet() }
    if (!who.add(origin)) return
    changeMine(id) { it.copy(deliveredCount = who.size) }
}

/** Changes one of our messages in history. */
internal fun MeshEngine.changeMine(id: String, change: (ChatMessage) -> ChatMessage) {
    history.forEach { (ch, list) ->
        val i = list.indexOfFirst { it.id == id && it.isSelf }
        if (i >= 0) { list[i] = change(list[i]); saveHistory(ch) }
    }
}

/** Changes the message named in [body] (channel and id). */
internal fun MeshEngine.changeMessage(body: JSONObject, change: (ChatMessage) -> ChatMessage) {
    val ch = body.optString("channelId")
    val list = history[ch] ?: return
    val i = list.indexOfFirst { it.id == body.optString("id") }
    if (i < 0) return
    list[i] = change(list[i])
    saveHistory(ch)
}

private fun MeshEngine.reactionArrived(body: JSONObject, origin: String) {
    val byEmoji = reactors.getOrPut(body.optString("id")) { HashMap() }
    val emoji = body.optString("emoji").ifEmpty { return }
    val who = byEmoji.getOrPut(emoji) { HashSet() }
    if (body.optBoolean("on", true)) who += origin else who -= origin
    if (who.isEmpty()) byEmoji.remove(emoji)
    saveReactions()
}

private fun MeshEngine.readArrived(body: JSONObject, origin: String) {
    val ch = body.optString("channelId")
    val upTo = body.optLong("upTo")
    val name = people[origin]?.name ?: unnamed(origin)
    val list = history[ch] ?: return
    var changed = false
    list.replaceAll { m ->
        if (m.isSelf && m.ts <= upTo && name !in m.seenBy) { changed = true; m.copy(seenBy = m.seenBy + name) } else m
    }
    if (changed) saveHistory(ch)
}

// ── beacons ──

/** What a beacon says of itself and how its link is doing. */
internal class BeaconMeta {
    var name = ""; var motd = ""; var pubKey = ""; var peers: List<String> = emptyList()
    var rttMs: Long? = null; var lastFrameAt = 0L
}

/** Reads a beacon's `beacon.json`; its key is pinned on first sight. */
internal fun MeshEngine.takeBeaconJson(url: String, raw: String) {
    val o = runCatching { JSONObject(raw) }.getOrNull() ?: return
    val meta = beaconMeta.getOrPut(url) { BeaconMeta() }
    meta.name = o.optString("name"); meta.motd = o.optString("motd"); meta.pubKey = o.optString("pubKey")
    meta.peers = o.optJSONArray("peers").strings()
    if (meta.pubKey.isNotEmpty() && Settings.flow.value.beaconKeys[url] == null) Settings.setBeaconKey(url, meta.pubKey)
}

internal fun MeshEngine.beaconInfos(p: Prefs): List<BeaconInfo> = p.beacons.map { url ->
    val m = beaconMeta[url] ?: BeaconMeta()
    BeaconInfo(
        url = url, up = beacons[url]?.isUp() == true, home = url in p.homeBeacons, rttMs = m.rttMs,
        lastFrameAt = m.lastFrameAt, name = m.name, motd = m.motd, pubKey = m.pubKey,
        keyChanged = m.pubKey.isNotEmpty() && p.beaconKeys[url].let { it != null && it != m.pubKey },
        peers = m.peers,
    )
}

/** Measures each beacon's round trip; a ping unanswered for a minute is dropped. */
internal fun MeshEngine.pingBeacons() {
    val now = System.currentTimeMillis()
    pendingPings.entries.removeAll(PingBeaconsStale(now))
    beacons.values.filter { it.isUp() }.forEach { link ->
        val env = Protocol.envelope(Protocol.T_PING, Identity.deviceId, jsonOf("t" to now), ttl = 0)
        pendingPings[env.getString("msgId")] = link.url to now
        link.send(env.toString().toByteArray(Charsets.UTF_8))
    }
}
