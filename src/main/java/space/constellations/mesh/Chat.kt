package space.constellations.mesh

import org.json.JSONArray
import org.json.JSONObject

// The chat's other parts: who may post, pins, typing, search over the mesh, the saved and media
// lists, the welcome on first entry. Everything here runs under the engine's lock.

/** Someone shows as typing this long after their last keystroke came in. */
internal const val TYPING_MS = 5_000L

/**
 * Whether a post of ours may go to [nodeId]: mods-only, slow mode, invite-only and a sealed node's
 * key hold, and a whisper needs the peer's key. A refusal gets a toast; a post that may go counts for slow mode.
 */
internal fun MeshEngine.mayPost(nodeId: String, now: Long): Boolean {
    nodes[nodeId]?.let { n ->
        val mod = isModOrOwner(n, Identity.deviceId)
        val wait = n.slowModeSec * 1000L - (now - (lastPostAt["$nodeId/${Identity.deviceId}"] ?: 0L))
        val refusal = when {
            n.postPolicy == PostPolicy.MODS && !mod -> "only mods post in ${n.name}"
            n.slowModeSec > 0 && !mod && wait > 0 -> "slow mode: wait ${(wait + 999) / 1000}s"
            n.access == Access.INVITE && Identity.deviceId != n.ownerId && Identity.deviceId !in n.allowed && !mod ->
                "waiting to be let into ${n.name}"
            // whoever holds a sealed node's key posts in it; nothing goes out unsealed
            n.sealed && sealingKey(nodeId) == null -> "unlock ${n.name} first"
            else -> null
        }
        if (refusal != null) { toast(refusal); return false }
    }
    if (nodeId.startsWith("dm:") && whisperKey(nodeId) == null) { toast("they have not been heard yet: try again when they are online"); return false }
    lastPostAt["$nodeId/${Identity.deviceId}"] = now
    return true
}

// ── pins ──

/** The owner and mods pin in a node; both people in a whisper room. */
private fun MeshEngine.mayPin(nodeId: String, id: String) = nodes[nodeId]?.let { isModOrOwner(it, id) } ?: nodeId.startsWith("dm:")

/** Pins a message for everyone in its room, or unpins it. */
fun MeshEngine.setPinned(msgId: String, on: Boolean) = op {
    val m = history.values.flatten().firstOrNull { it.id == msgId } ?: return@op
    if (!mayPin(m.nodeId, Identity.deviceId)) return@op toast("only mods pin here")
    if (on) pinned += msgId else pinned -= msgId
    savePinned()
    emit(Protocol.T_PIN, jsonOf("nodeId" to m.nodeId, "channelId" to m.channelId, "id" to msgId, "on" to on), m.nodeId)
    recompute()
}

internal fun MeshEngine.pinArrived(body: JSONObject, origin: String) {
    if (!mayPin(body.optString("nodeId"), origin)) return
    val id = body.optString("id").ifEmpty { return }
    if (body.optBoolean("on", true)) pinned += id else pinned -= id
    savePinned()
}

// ── typing ──

/** Tells the open channel you are typing; with [Prefs.liveTyping], also what you have typed so far. */
fun MeshEngine.sendTyping(draft: String) = op {
    val ch = openChannelId ?: return@op
    val nodeId = nodeOfChannel(ch)
    val live = if (Settings.flow.value.liveTyping) draft.trim().take(140) else ""
    emit(Protocol.T_TYPING, jsonOf("nodeId" to nodeId, "channelId" to ch, "name" to selfName(), "text" to live), nodeId)
}

internal fun MeshEngine.typingArrived(body: JSONObject, origin: String) {
    val ch = body.optString("channelId").ifEmpty { return }
    val name = people[origin]?.name ?: body.optString("name").ifBlank { unnamed(origin) }
    val live = body.optString("text").trim()
    typing["$ch/$origin"] = (if (live.isEmpty()) "$name is typing…" else "$name: $live") to System.currentTimeMillis()
}

/** The typing lines of [ch] still fresh. */
internal fun MeshEngine.typingIn(ch: String?): List<String> {
    val now = System.currentTimeMillis()
    return typing.filter { it.key.startsWith("$ch/") && now - it.value.second < TYPING_MS }.map { it.value.first }
}

// ── search ──

/** Searches your history for [q] and asks the mesh for more; the hits come into [GraphState.searchHits]. */
fun MeshEngine.search(q: String) = op {
    searchQuery = q
    searchHits.clear()
    val t = q.trim()
    if (t.length >= 2) {
        searchHits += localHits(t, null)
        // sealed and local-only nodes are not named to the mesh
        val open = membership.subscribed.filter { nodes[it]?.let { n -> n.kid == null && !n.localOnly } == true }
        if (open.isNotEmpty()) emit(Protocol.T_SEARCH_REQ, jsonOf("q" to t, "nodes" to open.toJsonArray()))
    }
    recompute()
}

private fun MeshEngine.localHits(q: String, within: Collection<String>?): List<MeshEngine.SearchHit> {
    return history.values.asSequence().flatten()
        .filter { !it.deleted && !it.locked && !it.system && !Settings.isBlocked(it.fromId) && it.text.contains(q, ignoreCase = true) }
        .filter { within == null || it.nodeId in within }
        .map { MeshEngine.SearchHit(it, roomName(it.nodeId), "") }
        .sortedWith(SearchMessagesSortedByDescending()).take(50).toList()
}

/** A node's name, or a whisper room's peer. */
internal fun MeshEngine.roomName(id: String): String = nodes[id]?.name
    ?: dmPeer(id)?.let { p -> Settings.flow.value.nicknames[p] ?: people[p]?.name ?: unnamed(p) } ?: id

/** Another phone's search: answered from open nodes both of us are in. */
internal fun MeshEngine.searchAsked(body: JSONObject, origin: String) {
    val q = body.optString("q").trim()
    val within = body.optJSONArray("nodes").strings().filter { id ->
        membership.isSubscribed(id) && nodes[id]?.let { it.access == Access.OPEN && it.kid == null && !it.localOnly } == true
    }
    if (q.length < 2 || within.isEmpty()) return
    val hits = localHits(q, within).take(20).ifEmpty { return }
    transmit(envelope(Protocol.T_SEARCH, jsonOf("to" to origin, "q" to q,
        "hits" to JSONArray(hits.map { chatBody(it.msg).put("from", it.msg.fromId) }))))
}

internal fun MeshEngine.searchAnswered(body: JSONObject) {
    if (body.optString("to") != Identity.deviceId || body.optString("q") != searchQuery.trim()) return
    val a = body.optJSONArray("hits") ?: return
    for (i in 0 until a.length()) {
        val o = a.optJSONObject(i) ?: continue
        if (searchHits.any { it.msg.id == o.optString("id") }) continue
        val m = ChatMessage(o.optString("id"), o.optString("nodeId"), o.optString("channelId"), o.optString("from"),
            o.optString("name"), o.optString("text"), o.optLong("ts"))
        searchHits += MeshEngine.SearchHit(m, roomName(m.nodeId), "")
    }
    searchHits.sortWith(SearchHitTsComparator())
}

// ── lists the sheets read ──

/** Your saved messages, newest first. */
fun MeshEngine.savedMessages(): List<ChatMessage> = op {
    history.values.asSequence().flatMap(SavedMessagesSequence).filter { it.id in saved && !it.deleted }
        .sortedWith(SavedMessagesSortedByDescending()).map { it.copy(saved = true) }.toList()
}

/** A node's (or whisper room's) images and voice notes, newest first. */
fun MeshEngine.mediaFor(nodeId: String): List<ChatMessage> = op {
    history.entries.asSequence().filter(MediaForNodeFilter(nodeId)).flatMap(MediaForValues)
        .filter(MediaForMediaFilter).sortedWith(MediaForSortedByDescending()).toList()
}

/** True once: the first time [nodeId] is entered with a welcome or rules to show. */
fun MeshEngine.firstEntry(nodeId: String): Boolean = op {
    val seen = sp.getStringSet("welcomed", null).orEmpty()
    if (nodeId in seen) false else { sp.edit().putStringSet("welcomed", seen + nodeId).apply(); true }
}
