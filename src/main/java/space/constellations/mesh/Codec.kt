package space.constellations.mesh

import org.json.JSONArray
import org.json.JSONObject

// JSON forms of the replicated records, shared by storage and the wire.

internal fun Collection<String>.toJsonArray(): JSONArray = JSONArray().also { a -> forEach { a.put(it) } }

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else List(length()) { optString(it) }.filter { it.isNotEmpty() }

/** A node's replicated settings, as node_create carries them. */
internal fun Node.toJson(): JSONObject = JSONObject()
    .put("id", id).put("name", name).put("owner", ownerId).put("lastSeen", lastSeen)
    .put("topic", topic).put("persistent", persistent).put("epoch", epoch)
    .put("mods", mods.toJsonArray()).put("banned", banned.toJsonArray())
    .put("hue", hue?.toDouble() ?: JSONObject.NULL).put("welcome", welcome).put("access", access.name)
    .put("allowed", allowed.toJsonArray()).put("kid", kid ?: JSONObject.NULL).put("postPolicy", postPolicy.name)
    .put("slowModeSec", slowModeSec).put("historyPolicy", historyPolicy.name).put("retainDays", retainDays)
    .put("rules", rules).put("pending", pending.toJsonArray()).put("localOnly", localOnly)

internal fun nodeFromJson(o: JSONObject): Node = Node(
    id = o.getString("id"), name = o.optString("name"), ownerId = o.optString("owner"),
    lastSeen = o.optLong("lastSeen"), topic = o.optString("topic"), persistent = o.optBoolean("persistent"),
    epoch = o.optLong("epoch"), mods = o.optJSONArray("mods").strings().toSet(),
    banned = o.optJSONArray("banned").strings().toSet(),
    hue = if (o.isNull("hue")) null else o.optDouble("hue").toFloat(), welcome = o.optString("welcome"),
    access = runCatching { Access.valueOf(o.optString("access")) }.getOrDefault(Access.OPEN),
    allowed = o.optJSONArray("allowed").strings().toSet(), kid = o.optStringOrNull("kid"),
    postPolicy = runCatching { PostPolicy.valueOf(o.optString("postPolicy")) }.getOrDefault(PostPolicy.EVERYONE),
    slowModeSec = o.optInt("slowModeSec"),
    historyPolicy = runCatching { HistoryPolicy.valueOf(o.optString("historyPolicy")) }.getOrDefault(HistoryPolicy.FULL),
    retainDays = o.optInt("retainDays"), rules = o.optString("rules"),
    pending = o.optJSONArray("pending").strings().toSet(), localOnly = o.optBoolean("localOnly"),
)

internal fun ChatMessage.toJson(): JSONObject = JSONObject()
    .put("id", id).put("nodeId", nodeId).put("channelId", channelId).put("fromId", fromId)
    .put("fromName", fromName).put("text", text).put("ts", ts).put("isSelf", isSelf).put("system", system)
    .put("voicePath", voicePath ?: JSONObject.NULL).put("voiceMs", voiceMs)
    .put("imagePath", imagePath ?: JSONObject.NULL).put("imageW", imageW).put("imageH", imageH)
    .put("imageHave", imageHave).put("imageTotal", imageTotal)
    .put("replyToId", replyToId ?: JSONObject.NULL).put("replyText", replyText ?: JSONObject.NULL)
    .put("whisper", whisper).put("mentionsMe", mentionsMe).put("edited", edited).put("deleted", deleted)
    .put("deliveredCount", deliveredCount).put("pending", pending).put("hops", hops)
    .put("drop", drop).put("expires", expires).put("seenBy", seenBy.toJsonArray()).put("viaRelay", viaRelay)
    .put("haptic", JSONArray(haptic)).put("lane", lane ?: JSONObject.NULL)

internal fun messageFromJson(o: JSONObject): ChatMessage = ChatMessage(
    id = o.getString("id"), nodeId = o.optString("nodeId"), channelId = o.optString("channelId"),
    fromId = o.optString("fromId"), fromName = o.optString("fromName"), text = o.optString("text"),
    ts = o.optLong("ts"), isSelf = o.optBoolean("isSelf"), system = o.optBoolean("system"),
    voicePath = o.optStringOrNull("voicePath"), voiceMs = o.optInt("voiceMs"),
    imagePath = o.optStringOrNull("imagePath"), imageW = o.optInt("imageW"), imageH = o.optInt("imageH"),
    imageHave = o.optInt("imageHave"), imageTotal = o.optInt("imageTotal"),
    replyToId = o.optStringOrNull("replyToId"), replyText = o.optStringOrNull("replyText"),
    whisper = o.optBoolean("whisper"), mentionsMe = o.optBoolean("mentionsMe"), edited = o.optBoolean("edited"),
    deleted = o.optBoolean("deleted"), deliveredCount = o.optInt("deliveredCount"), pending = o.optBoolean("pending"),
    hops = o.optInt("hops"), drop = o.optBoolean("drop"), expires = o.optLong("expires"),
    seenBy = o.optJSONArray("seenBy").strings(), viaRelay = o.optBoolean("viaRelay"),
    haptic = o.optJSONArray("haptic")?.let { a -> List(a.length()) { a.optInt(it) } } ?: emptyList(),
    lane = o.optStringOrNull("lane"),
)
