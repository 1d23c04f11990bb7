package space.constellations.mesh

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * The engine: the nodes this phone knows and has joined, their history, the people it has heard
 * of, and what the screens read of all that ([state]). Everything is kept in the app's files dir
 * and loaded on first use. Public calls run on the caller's thread under one lock.
 */
class MeshEngine internal constructor(private val ctx: Context) {

    /** A message the user should hear about; the service turns it into a notification. */
    data class Ping(
        val nodeId: String, val channelId: String, val conversation: String,
        val senderId: String, val senderName: String, val text: String, val ts: Long,
        val direct: Boolean, val loud: Boolean,
    )

    /** A short toast for the screens. */
    data class Notice(val text: String)

    /** A message arrived in [nodeId] from [originId]: the map flashes it. */
    data class Pulse(val nodeId: String, val originId: String)

    data class SearchHit(val msg: ChatMessage, val nodeName: String, val channelName: String)

    data class Acquaintance(val person: Person, val verified: Boolean, val nearby: Boolean, val lastSeen: Long)

    /** A room in the recents feed. */
    data class ActivityItem(val node: Node, val channelId: String, val lastTs: Long, val lastLine: String, val unread: Int)

    /** A sent envelope waiting for its acknowledgement; [bodyId] is the message it carries. */
    data class Outgoing(val msgId: String, val bodyId: String, val channelId: String, val env: String, val firstTs: Long, val tries: Int = 0)

    /** A drop carried for a node this phone is not in, handed on until [expires]. */
    data class Carried(val msgId: String, val nodeId: String, val env: String, val expires: Long)

    private val lock = Any()
    private val dir = File(ctx.filesDir, "mesh")
    private var loaded = false

    @Volatile var running = false
        private set
    private var scope: CoroutineScope? = null

    private val _state = MutableStateFlow(GraphState(Person(Identity.deviceId, "", null, 0L, isSelf = true)))
    /** Reading the state loads the stored one first. */
    val state: StateFlow<GraphState> get() { op { }; return _state }
    private val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 16)
    val notices: SharedFlow<Notice> = _notices
    private val _pulses = MutableSharedFlow<Pulse>(extraBufferCapacity = 64)
    val pulses: SharedFlow<Pulse> = _pulses

    /** Plays a haptic note that arrived; set by the screen that can play it. */
    @Volatile var onHaptic: ((List<Int>) -> Unit)? = null
    @Volatile private var onPing: ((Ping) -> Unit)? = null
    @Volatile private var onPingRead: ((String) -> Unit)? = null
    @Volatile private var micActive: ((Boolean) -> Unit)? = null
    @Volatile private var appForeground = false
    @Volatile private var chatOnScreen = false

    // ── what is kept ──
    private val nodes = LinkedHashMap<String, Node>()
    private val membership = Membership(8)
    /** Messages by channel id, oldest first. */
    private val history = HashMap<String, MutableList<ChatMessage>>()
    /** Last read message time by channel id. */
    private val readTs = HashMap<String, Long>()
    private var openChannelId: String? = null
    private val saved = LinkedHashSet<String>()
    /** Who reacted with what: message id → emoji → device ids. */
    private val reactors = HashMap<String, HashMap<String, HashSet<String>>>()
    private val outbox = ArrayList<Outgoing>()
    private val carried = ArrayList<Carried>()
    private val roomKeys = HashMap<String, ByteArray>()
    /** Signing keys by device id, pinned on first sight. */
    private val pinnedKeys = HashMap<String, String>()
    /** One link per beacon URL while running online. */
    internal val beacons = HashMap<String, BeaconLink>()

    private inline fun <T> op(block: () -> T): T = synchronized(lock) { load(); block() }

    // ── identity ──

    private val sp get() = ctx.getSharedPreferences("constellations", Context.MODE_PRIVATE)
    private fun selfName(): String = sp.getString("name", null)?.takeIf { it.isNotBlank() }
        ?: "star-${Identity.deviceId.take(4)}"
    private fun selfPerson(): Person = Person(
        deviceId = Identity.deviceId, name = selfName(), joinedNodeId = membership.focused,
        lastSeen = System.currentTimeMillis(), isSelf = true, status = sp.getString("status", "") ?: "",
    )

    fun diagMyId(): String = Identity.deviceId

    /** Your display name; announced to others with your presence. */
    fun setName(name: String) = op { sp.edit().putString("name", name.trim().take(18)).apply(); recompute() }
    fun setStatus(status: String) = op { sp.edit().putString("status", status.trim().take(40)).apply(); recompute() }

    // ── lifecycle ──

    /** Starts the engine's work; a second call while running does nothing. */
    fun start() {
        op {
            if (running) return
            running = true
            val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            scope = s
            s.launch { Settings.flow.collect(StartCollector(this@MeshEngine)) }
            recompute()
        }
    }

    fun stop() {
        synchronized(lock) {
            running = false
            scope?.cancel(); scope = null
            beacons.values.forEach { it.stop() }; beacons.clear()
        }
    }

    fun setOnPing(cb: ((Ping) -> Unit)?) { onPing = cb }
    fun setOnPingRead(cb: ((String) -> Unit)?) { onPingRead = cb }
    fun setMicActive(cb: ((Boolean) -> Unit)?) { micActive = cb }
    fun setAppForeground(on: Boolean) { appForeground = on }
    fun setChatOnScreen(on: Boolean) {
        chatOnScreen = on
        if (on) openChannelId?.let { markRead(it) }
    }

    /** Applies the network settings; links to beacons come with the wire. */
    fun applyNet(p: Prefs) = Unit

    fun toast(m: String) { _notices.tryEmit(Notice(m)) }

    // ── nodes and membership ──

    /** Makes a node owned by you, joins it and opens it. */
    fun createNode(name: String, persistent: Boolean): Node = op {
        val n = Node(
            id = UUID.randomUUID().toString().replace("-", "").take(12), name = name.trim().take(20),
            ownerId = Identity.deviceId, lastSeen = System.currentTimeMillis(), persistent = persistent,
        )
        nodes[n.id] = n
        saveNodes()
        joinLocked(n.id)
        n
    }

    /** Joins (subscribes to and focuses) a node and opens its text channel. */
    fun joinNode(id: String) = op { joinLocked(id) }

    private fun joinLocked(id: String) {
        val ch = membership.join(id)
        ch.evicted?.let { leftLocked(it) }
        openChannelId = textChannelOf(id)
        markReadLocked(textChannelOf(id))
        saveMembership()
        recompute()
    }

    /** Points focus at a joined node (joining it if needed) and opens its text channel. */
    fun focusNode(id: String) = op {
        val ch = membership.focus(id)
        ch.evicted?.let { leftLocked(it) }
        openChannelId = textChannelOf(id)
        markReadLocked(textChannelOf(id))
        saveMembership()
        recompute()
    }

    fun leaveNode(id: String) = op {
        membership.leave(id)
        leftLocked(id)
        saveMembership()
        recompute()
    }

    /** What remains once a node is left: the open channel moves to the new focus. */
    private fun leftLocked(id: String) {
        if (openChannelId?.let { nodeOfChannel(it) } == id) openChannelId = membership.focused?.let { textChannelOf(it) }
    }

    fun openChannel(channelId: String) = op {
        openChannelId = channelId
        markReadLocked(channelId)
        recompute()
    }

    fun hasRoomKey(id: String): Boolean = op { roomKeys.containsKey(id) }

    /** Owner setting: the node never touches a beacon. */
    fun setLocalOnly(id: String, on: Boolean) = op {
        val n = nodes[id] ?: return@op
        nodes[id] = n.copy(localOnly = on)
        saveNodes(); recompute()
    }

    // ── whispers ──

    /** The whisper room shared with [peerId]: the same id on both phones. */
    fun dmRoomOf(peerId: String): String = "dm:" + listOf(Identity.deviceId, peerId).sorted().joinToString(":")

    /** The other person in a whisper room, or null for a node. */
    fun dmPeer(roomId: String): String? =
        if (!roomId.startsWith("dm:")) null
        else roomId.removePrefix("dm:").split(":").firstOrNull { it != Identity.deviceId }

    // ── chat ──

    /** Sends to the open channel; a drop expires after a day. */
    fun sendChat(text: String, replyToId: String?, drop: Boolean) = op {
        val ch = openChannelId ?: membership.focused?.let { textChannelOf(it) } ?: return@op
        sendLocked(nodeOfChannel(ch), ch, text, replyToId, drop)
    }

    /** Sends to a given channel, e.g. a reply from a notification. */
    fun sendChatTo(nodeId: String, channelId: String, text: String) = op {
        sendLocked(nodeId, channelId, text, null, false)
    }

    private fun sendLocked(nodeId: String, channelId: String, text: String, replyToId: String?, drop: Boolean) {
        val t = text.trim()
        if (t.isEmpty()) return
        val now = System.currentTimeMillis()
        val reply = replyToId?.let { r -> history[channelId]?.firstOrNull { it.id == r } }
        val m = ChatMessage(
            id = UUID.randomUUID().toString(), nodeId = nodeId, channelId = channelId, fromId = Identity.deviceId,
            fromName = selfName(), text = t, ts = now, isSelf = true, replyToId = reply?.id,
            replyText = reply?.text?.take(140), whisper = nodeId.startsWith("dm:"), drop = drop,
            expires = if (drop) now + DROP_MS else 0L,
        )
        appendLocked(m)
        readTs[channelId] = now
        saveRead()
        recompute()
    }

    private fun appendLocked(m: ChatMessage) {
        val list = history.getOrPut(m.channelId) { mutableListOf() }
        if (list.any { it.id == m.id }) return
        list += m
        list.sortWith(HistoryTsComparator())
        nodes[m.nodeId]?.let { nodes[m.nodeId] = it.copy(lastSeen = maxOf(it.lastSeen, m.ts)) }
        saveHistory(m.channelId)
    }

    /** Adds your [emoji] to a message, or takes it back if it's there. */
    fun react(msgId: String, emoji: String) = op {
        val byEmoji = reactors.getOrPut(msgId) { HashMap() }
        val who = byEmoji.getOrPut(emoji) { HashSet() }
        if (!who.remove(Identity.deviceId)) who += Identity.deviceId
        if (who.isEmpty()) byEmoji.remove(emoji)
        saveReactions(); recompute()
    }

    fun setSaved(msgId: String, on: Boolean) = op {
        if (on) saved += msgId else saved -= msgId
        saveSaved(); recompute()
    }

    // ── unread ──

    private fun countsAsUnread(m: ChatMessage, p: Prefs): Boolean =
        !m.isSelf && !m.system && !m.deleted && m.fromId !in p.blocked && m.ts > (readTs[m.channelId] ?: 0L)

    /** Unread messages in a node's channels; a node whose level is "nothing" has none. */
    fun nodeUnreadCount(id: String): Int = op {
        val p = Settings.flow.value
        if (p.levelFor(id) == NotifLevel.NONE) 0
        else history.entries.filter { nodeOfChannel(it.key) == id }.sumOf { e -> e.value.count { countsAsUnread(it, p) } }
    }

    fun markRead(channelId: String) = op { markReadLocked(channelId); recompute() }

    private fun markReadLocked(channelId: String) {
        val newest = history[channelId]?.maxOfOrNull { it.ts } ?: 0L
        if (newest > (readTs[channelId] ?: 0L)) { readTs[channelId] = newest; saveRead() }
        onPingRead?.invoke(channelId)
    }

    fun markAllRead() = op {
        history.keys.toList().forEach { markReadLocked(it) }
        recompute()
    }

    // ── notifications ──

    fun fireTestNotification() {
        val cb = onPing ?: return toast("notifications start with the background service")
        cb(Ping("test", "test::text", "test", "test", "constellations", "this is how a message arrives",
            System.currentTimeMillis(), direct = false, loud = false))
    }

    // ── admin ──

    fun adminWipeHistory() = op {
        history.clear(); reactors.clear(); saved.clear(); readTs.clear()
        File(dir, "history").deleteRecursively()
        saveReactions(); saveSaved(); saveRead(); recompute()
    }

    fun adminClearOutbox() = op { outbox.clear(); saveOutbox(); recompute() }

    /** Forgets every pinned key, so each person's next key is trusted afresh. */
    fun adminResetTrust() = op { pinnedKeys.clear(); saveKeys(); recompute() }

    /** Removes a node and everything kept of it from this phone. */
    fun adminDeleteNode(id: String) = op {
        membership.leave(id); leftLocked(id)
        nodes.remove(id); roomKeys.remove(id)
        history.keys.filter { nodeOfChannel(it) == id }.forEach { ch ->
            history.remove(ch); readTs.remove(ch); historyFile(ch).delete()
        }
        saveNodes(); saveMembership(); saveRoomKeys(); saveRead(); recompute()
    }

    // ── media ──

    private val mediaDir get() = File(dir, "media").apply { mkdirs() }

    /** Deletes every stored image and voice note. */
    fun clearMedia() = op {
        mediaDir.listFiles()?.forEach { it.delete() }
        forgetMissingMedia()
        recompute()
    }

    /** Keeps the media under the budget, oldest files going first. */
    fun pruneMedia() = op {
        val budget = Settings.flow.value.mediaBudgetMb.toLong() * 1024 * 1024
        val files = mediaDir.listFiles()?.sortedWith(PruneMediaSortedBy()) ?: return@op
        var total = files.sumOf { it.length() }
        for (f in files) { if (total <= budget) break; total -= f.length(); f.delete() }
        if (forgetMissingMedia()) recompute()
    }

    /** Drops paths to media files that are gone; true when any message changed. */
    private fun forgetMissingMedia(): Boolean {
        var changed = false
        history.forEach { (ch, list) ->
            var hit = false
            list.replaceAll { m ->
                val img = m.imagePath?.takeIf { File(it).exists() }
                val voice = m.voicePath?.takeIf { File(it).exists() }
                if (img != m.imagePath || voice != m.voicePath) { hit = true; m.copy(imagePath = img, voicePath = voice) } else m
            }
            if (hit) { changed = true; saveHistory(ch) }
        }
        return changed
    }

    // ── what the screens read ──

    fun recompute() {
        val p = Settings.flow.value
        synchronized(lock) {
            val unread = HashMap<String, Int>()
            val last = HashMap<String, ChatMessage>()
            history.forEach { (ch, list) ->
                val room = nodeOfChannel(ch)
                val shown = list.filter { !it.deleted && it.fromId !in p.blocked }
                shown.lastOrNull()?.let { m -> if ((last[room]?.ts ?: 0L) <= m.ts) last[room] = m }
                if (p.levelFor(room) != NotifLevel.NONE) unread[room] = (unread[room] ?: 0) + shown.count { countsAsUnread(it, p) }
            }
            val dms = history.keys.map { nodeOfChannel(it) }.filter { it.startsWith("dm:") }.distinct().map { room ->
                Node(room, dmPeer(room)?.let { peer -> p.nicknames[peer] ?: "…${peer.takeLast(4)}" } ?: room, "",
                    last[room]?.ts ?: 0L)
            }
            _state.value = _state.value.copy(
                self = selfPerson(),
                nodes = nodes.values.sortedWith(SnapshotSortedById()),
                subscribed = membership.subscribed,
                dms = dms,
                unread = unread,
                lastLine = last,
                outbox = outbox.size,
            )
            recomputeChat()
            writeWidget()
        }
    }

    private var widgetWritten: List<Pair<String, Int>>? = null

    /** Writes the home-screen widget when its rooms or their unread counts change. */
    fun writeWidget() = op {
        val p = Settings.flow.value
        val rooms = membership.subscribed.mapNotNull { nodes[it] }
            .sortedWith(MaybeWriteWidgetThenByDescending(UnreadThenComparator(PinnedRoomComparator(p), this)))
            .take(6).map { it to nodeUnreadCount(it.id) }
        val sig = rooms.map { it.first.id + it.first.name to it.second }
        if (sig == widgetWritten) return@op
        widgetWritten = sig
        space.constellations.SkyWidget.write(ctx, rooms)
    }

    /** Rebuilds the open channel's messages: reactions, saved marks, blocked people hidden. */
    fun recomputeChat() {
        val p = Settings.flow.value
        synchronized(lock) {
            val ch = openChannelId
            val msgs = ch?.let { history[it] }.orEmpty()
                .filter { it.fromId !in p.blocked }
                .map { m ->
                    m.copy(
                        reactions = reactors[m.id]?.mapValues { it.value.size }.orEmpty(),
                        saved = m.id in saved,
                    )
                }
                .sortedWith(RecomputeChatSortedBy())
            _state.value = _state.value.copy(channelId = ch, messages = msgs)
        }
    }

    // ── later issues: the wire (beacons), the nearby mesh, notes and voice ──

    fun onBeaconUp(url: String) = Unit
    fun onBeaconBytes(bytes: ByteArray, url: String) = Unit
    fun syncEverythingSubscribed() = Unit
    fun offerCarriedDrops(endpointId: String) = Unit
    fun retryAllQueued() = Unit
    fun sendImageNote(bytes: ByteArray, w: Int, h: Int) = Unit
    fun onLocalAudioFrame(f: ByteArray) = Unit
    fun joinVoice() = Unit
    fun leaveVoice() = Unit
    fun toggleLocalMute(deviceId: String) = Unit
    fun disconnectFromVoice(nodeId: String, deviceId: String) = Unit

    // ── storage ──

    private fun load() {
        if (loaded) return
        loaded = true
        dir.mkdirs()
        readJson("nodes.json")?.let { a -> for (i in 0 until a.length()) runCatching { nodeFromJson(a.getJSONObject(i)) }.getOrNull()?.let { nodes[it.id] = it } }
        readJsonObject("membership.json")?.let { o ->
            membership.restore(o.optJSONArray("subscribed").strings())
            o.optStringOrNull("focused")?.let { if (membership.isSubscribed(it)) membership.focus(it) }
            openChannelId = o.optStringOrNull("open") ?: membership.focused?.let { textChannelOf(it) }
        }
        File(dir, "history").listFiles()?.forEach { f ->
            runCatching {
                val a = JSONArray(f.readText())
                val list = MutableList(a.length()) { messageFromJson(a.getJSONObject(it)) }.sortedWith(LoadHistoryTsComparator())
                if (list.isNotEmpty()) history[list[0].channelId] = list.toMutableList()
            }
        }
        readJsonObject("read.json")?.let { o -> o.keys().forEach { readTs[it] = o.optLong(it) } }
        readJson("saved.json")?.strings()?.let { saved += it }
        readJsonObject("reactions.json")?.let { o ->
            o.keys().forEach { id ->
                val byEmoji = o.getJSONObject(id)
                reactors[id] = HashMap(byEmoji.keys().asSequence().associateWith { HashSet(byEmoji.getJSONArray(it).strings()) })
            }
        }
        readJsonObject("keys.json")?.let { o -> o.keys().forEach { pinnedKeys[it] = o.optString(it) } }
        readJsonObject("roomkeys.json")?.let { o -> o.keys().forEach { roomKeys[it] = android.util.Base64.decode(o.optString(it), android.util.Base64.NO_WRAP) } }
        readJson("outbox.json")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { o ->
                outbox += Outgoing(o.getString("msgId"), o.getString("bodyId"), o.getString("channelId"), o.getString("env"), o.getLong("firstTs"), o.optInt("tries"))
            }
        }
        readJson("carried.json")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let { o ->
                carried += Carried(o.getString("msgId"), o.getString("nodeId"), o.getString("env"), o.getLong("expires"))
            }
        }
        pruneRetention()
        recompute()
    }

    /** Drops messages older than each node's retention. */
    private fun pruneRetention() {
        val now = System.currentTimeMillis()
        history.forEach { (ch, list) ->
            val days = nodes[nodeOfChannel(ch)]?.retainDays ?: 0
            if (days > 0 && list.removeAll(RetentionCutoffPredicate(now - days * 86_400_000L))) saveHistory(ch)
        }
    }

    private fun readJson(name: String): JSONArray? = runCatching { File(dir, name).takeIf { it.exists() }?.let { JSONArray(it.readText()) } }.getOrNull()
    private fun readJsonObject(name: String): JSONObject? = runCatching { File(dir, name).takeIf { it.exists() }?.let { JSONObject(it.readText()) } }.getOrNull()

    /** Writes whole files through a rename, so a crash never leaves half a file. */
    private fun write(f: File, text: String) {
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text); tmp.renameTo(f)
    }

    private fun historyFile(channelId: String) = File(dir, "history/" + java.net.URLEncoder.encode(channelId, "UTF-8") + ".json")
    private fun saveHistory(channelId: String) =
        write(historyFile(channelId), JSONArray().also { a -> history[channelId].orEmpty().forEach { a.put(it.toJson()) } }.toString())
    private fun saveNodes() = write(File(dir, "nodes.json"), JSONArray().also { a -> nodes.values.forEach { a.put(it.toJson()) } }.toString())
    private fun saveMembership() = write(File(dir, "membership.json"), JSONObject()
        .put("subscribed", membership.subscribed.toJsonArray()).put("focused", membership.focused ?: JSONObject.NULL)
        .put("open", openChannelId ?: JSONObject.NULL).toString())
    private fun saveRead() = write(File(dir, "read.json"), JSONObject(readTs as Map<*, *>).toString())
    private fun saveSaved() = write(File(dir, "saved.json"), saved.toJsonArray().toString())
    private fun saveReactions() = write(File(dir, "reactions.json"), JSONObject().also { o ->
        reactors.forEach { (id, byEmoji) -> o.put(id, JSONObject().also { e -> byEmoji.forEach { (k, v) -> e.put(k, v.toJsonArray()) } }) }
    }.toString())
    private fun saveKeys() = write(File(dir, "keys.json"), JSONObject(pinnedKeys as Map<*, *>).toString())
    private fun saveRoomKeys() = write(File(dir, "roomkeys.json"), JSONObject().also { o ->
        roomKeys.forEach { (k, v) -> o.put(k, android.util.Base64.encodeToString(v, android.util.Base64.NO_WRAP)) }
    }.toString())
    private fun saveOutbox() = write(File(dir, "outbox.json"), JSONArray().also { a ->
        outbox.forEach { a.put(JSONObject().put("msgId", it.msgId).put("bodyId", it.bodyId).put("channelId", it.channelId).put("env", it.env).put("firstTs", it.firstTs).put("tries", it.tries)) }
    }.toString())

    companion object {
        /** A drop lives a day. */
        const val DROP_MS = 86_400_000L
    }
}
