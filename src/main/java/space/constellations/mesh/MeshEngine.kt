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
class MeshEngine internal constructor(internal val ctx: Context) {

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

    internal val lock = Any()
    internal val dir = File(ctx.filesDir, "mesh")
    internal var loaded = false

    @Volatile var running = false
        private set
    internal var scope: CoroutineScope? = null

    internal val _state = MutableStateFlow(GraphState(Person(Identity.deviceId, "", null, 0L, isSelf = true)))
    /** Reading the state loads the stored one first. */
    val state: StateFlow<GraphState> get() { op { }; return _state }
    internal val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 16)
    val notices: SharedFlow<Notice> = _notices
    internal val _pulses = MutableSharedFlow<Pulse>(extraBufferCapacity = 64)
    val pulses: SharedFlow<Pulse> = _pulses

    /** Plays a haptic note that arrived; set by the screen that can play it. */
    @Volatile var onHaptic: ((List<Int>) -> Unit)? = null
    @Volatile internal var onPing: ((Ping) -> Unit)? = null
    @Volatile internal var onPingRead: ((String) -> Unit)? = null
    @Volatile internal var micActive: ((Boolean) -> Unit)? = null
    @Volatile internal var appForeground = false
    @Volatile internal var chatOnScreen = false

    // ── what is kept ──
    internal val nodes = LinkedHashMap<String, Node>()
    internal val membership = Membership(8)
    /** Messages by channel id, oldest first. */
    internal val history = HashMap<String, MutableList<ChatMessage>>()
    /** Last read message time by channel id. */
    internal val readTs = HashMap<String, Long>()
    internal var openChannelId: String? = null
    internal val saved = LinkedHashSet<String>()
    /** Who reacted with what: message id → emoji → device ids. */
    internal val reactors = HashMap<String, HashMap<String, HashSet<String>>>()
    internal val outbox = ArrayList<Outgoing>()
    internal val carried = ArrayList<Carried>()
    internal val roomKeys = HashMap<String, ByteArray>()
    /** The latest signed settings of each node, handed to newcomers. */
    internal val nodeEnvs = HashMap<String, String>()
    /** When this phone joined each node: history before it is withheld under FROM_JOIN. */
    internal val joinedAt = HashMap<String, Long>()
    /** Signing keys by device id, pinned on first sight. */
    internal val pinnedKeys = HashMap<String, String>()
    /** When each node was last prepared for offline use. */
    internal val offlineReadyAt = HashMap<String, Long>()
    /** One link per beacon URL while running online. */
    internal val beacons = HashMap<String, BeaconLink>()
    /** Pinned message ids. */
    internal val pinned = LinkedHashSet<String>()
    /** People whose key was checked in person. */
    internal val verified = HashSet<String>()

    // ── what is known only while running ──
    /** Envelope ids already handled, oldest first. */
    internal val seen = LinkedHashSet<String>()
    internal val people = HashMap<String, Person>()
    /** People whose presence came with a key other than the pinned one. */
    internal val keyChanged = HashSet<String>()
    /** Whisper keys and personality tags by device id, from presence. */
    internal val dmKeys = HashMap<String, String>()
    internal val tags = HashMap<String, List<String>>()
    /** Last post time by "node/device", for slow mode. */
    internal val lastPostAt = HashMap<String, Long>()
    /** Who acknowledged each of our messages. */
    internal val acks = HashMap<String, HashSet<String>>()
    internal val beaconMeta = HashMap<String, BeaconMeta>()
    /** Beacon pings waiting for their pong: msgId → (url, sent at). */
    internal val pendingPings = HashMap<String, Pair<String, Long>>()
    /** Nodes being prepared for offline: ready once their history comes. */
    internal val preparing = HashSet<String>()
    /** The voice channel we're in, if any. */
    @Volatile internal var voiceChannel: String? = null
    private var netCallback: android.net.ConnectivityManager.NetworkCallback? = null
    /** The nearby mesh. */
    internal val radio = MeshRadio(this)
    /** Who has been heard in each node: joins, posts and presence. */
    internal val members = HashMap<String, MutableSet<String>>()
    /** Voice: the audio path, who talked last (device id → when), speakers muted here, frame order. */
    internal var ptt: PttAudio? = null
    internal val talkers = HashMap<String, Long>()
    internal val localMuted = HashSet<String>()
    internal val forwardedSeq = HashMap<Long, Int>()
    @Volatile internal var voiceSeq = 0
    /** Who is typing where: "channel/device" → (the line shown, when it came). */
    internal val typing = HashMap<String, Pair<String, Long>>()
    /** Parts of image and voice notes still coming in, by note id. */
    internal val noteParts = HashMap<String, Array<String?>>()
    /** The last search and what it found, newest first. */
    internal var searchQuery = ""
    internal val searchHits = ArrayList<SearchHit>()
    /** The signing key each person last presented, pinned or not. */
    internal val presentedKeys = HashMap<String, String>()

    internal inline fun <T> op(block: () -> T): T = synchronized(lock) { load(); block() }

    // ── identity ──

    internal val sp get() = ctx.getSharedPreferences("constellations", Context.MODE_PRIVATE)
    internal fun selfName(): String = sp.getString("name", null)?.takeIf { it.isNotBlank() }
        ?: "star-${Identity.deviceId.take(4)}"
    /** When this engine came up: your own "last seen" (a steady value, so the state only changes when something does). */
    private val bornAt = System.currentTimeMillis()
    internal fun selfPerson(): Person = Person(
        deviceId = Identity.deviceId, name = selfName(), joinedNodeId = membership.focused,
        lastSeen = bornAt, isSelf = true, status = sp.getString("status", "") ?: "",
        voiceChannelId = voiceChannel,
    )

    fun diagMyId(): String = Identity.deviceId

    /** Your display name; announced to others with your presence. */
    fun setName(name: String) = op { sp.edit().putString("name", name.trim().take(18)).apply(); recompute() }
    fun setStatus(status: String) = op { sp.edit().putString("status", status.trim().take(40)).apply(); recompute() }

    // ── lifecycle ──

    /**
     * Starts the engine's work: the network settings are followed ([StartCollector]), presence
     * goes out every [Protocol.PRESENCE_INTERVAL_MS], beacons are pinged and listed nodes
     * announced. A second call while running does nothing.
     */
    fun start() {
        op {
            if (running) return
            running = true
            val s = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            scope = s
            s.launch { Settings.flow.collect(StartCollector(this@MeshEngine)) }
            s.launch {
                var n = 0L
                while (true) {
                    synchronized(lock) { tick(n++) }
                    kotlinx.coroutines.delay(Protocol.TICK_MS)
                }
            }
            netCallback = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) { kickBeacons() }
            }.also { cb -> runCatching { ctx.getSystemService(android.net.ConnectivityManager::class.java)?.registerDefaultNetworkCallback(cb) } }
            recompute()
        }
    }

    fun stop() {
        synchronized(lock) {
            running = false
            scope?.cancel(); scope = null
            netCallback?.let { cb -> runCatching { ctx.getSystemService(android.net.ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) } }
            netCallback = null
            beacons.values.forEach { it.stop() }; beacons.clear()
            radio.stop()
            ptt?.release(); ptt = null; voiceChannel = null
        }
    }

    /** Every [Protocol.TICK_MS]: presence, beacon pings and the directory, people going stale. */
    private fun tick(n: Long) {
        val every = { ms: Long -> n % (ms / Protocol.TICK_MS) == 0L }
        if (every(Protocol.PRESENCE_INTERVAL_MS)) sendPresence()
        if (every(10_000L)) pingBeacons()
        if (every(30_000L)) announceListed()
        radio.update(n)
        sweepCarried()
        adaptVoiceRate()
        recompute()
    }

    /** Your listed nodes go to the directory, so other phones see them. */
    internal fun announceListed() {
        if (!Settings.flow.value.listPublicly) return
        nodes.values.filter { it.ownerId == Identity.deviceId && !it.localOnly && membership.isSubscribed(it.id) }.forEach { n ->
            transmit(envelope(Protocol.T_NODE_ACTIVITY, jsonOf("nodeId" to n.id, "node" to n.toJson())), n.id)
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

    /**
     * Applies the network settings: one link per beacon in online mode, none in local mode or
     * event mode; links to removed beacons are closed.
     */
    fun applyNet(p: Prefs) = synchronized(lock) {
        val s = scope ?: return@synchronized
        val want = if (p.net == NetMode.ONLINE && !p.eventMode) p.beacons.toSet() else emptySet()
        (beacons.keys - want).forEach { beacons.remove(it)?.stop() }
        (want - beacons.keys).forEach { url ->
            beacons[url] = BeaconLink(url,
                onUp = { s.launch { beaconUp(this@MeshEngine, url) } },
                onDown = { s.launch { beaconRecompute(this@MeshEngine) } },
                onBytes = { b -> s.launch { beaconBytes(this@MeshEngine, b, url) } },
            ).also { it.start() }
        }
    }

    /** A beacon came up: learn what it says of itself, then say hello and catch up. */
    fun onBeaconUp(url: String) {
        scope?.launch(Dispatchers.IO) {
            fetchBeaconJson(httpBaseOf(url))?.let { raw -> synchronized(lock) { takeBeaconJson(url, raw); recompute() } }
        }
        op {
            sendPresence()
            announceListed()
            membership.subscribed.forEach { id ->
                nodeEnvs[id]?.let { e -> if (nodes[id]?.ownerId == Identity.deviceId) transmit(JSONObject(e), id) }
                transmit(envelope(Protocol.T_HISTORY_REQ, jsonOf("nodeId" to id, "since" to 0L)), id)
            }
            retryAllQueued()
            pingBeacons()
            recompute()
        }
    }

    /** Bytes from a beacon: a JSON envelope, or a voice frame. */
    fun onBeaconBytes(bytes: ByteArray, url: String) = op {
        beaconMeta.getOrPut(url) { BeaconMeta() }.lastFrameAt = System.currentTimeMillis()
        if (bytes.isNotEmpty() && bytes[0] == '{'.code.toByte()) {
            runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull()?.let { receive(it, Via.Beacon(url)) }
        } else voiceFrame(bytes, Via.Beacon(url))
    }

    fun toast(m: String) { _notices.tryEmit(Notice(m)) }

    // ── nodes and membership ──

    /** Makes a node owned by you, joins it and opens it; listed, it reaches the others' maps at once. */
    fun createNode(name: String, persistent: Boolean): Node = op {
        val n = Node(
            id = UUID.randomUUID().toString().replace("-", "").take(12), name = name.trim(),
            ownerId = Identity.deviceId, lastSeen = System.currentTimeMillis(), persistent = persistent,
        )
        nodes[n.id] = n
        saveNodes()
        announceNode(n)
        joinLocked(n.id)
        announceListed()
        n
    }

    /** Joins (subscribes to and focuses) a node and opens its text channel; a whisper room is only opened. */
    fun joinNode(id: String) = op { if (dmPeer(id) != null) openChannel(textChannelOf(id)) else joinLocked(id) }

    internal fun joinLocked(id: String) {
        val ch = membership.join(id)
        ch.evicted?.let { leftLocked(it); emit(Protocol.T_LEAVE, jsonOf("nodeId" to it), it) }
        if (ch.join.isNotEmpty()) {
            joinedAt[id] = System.currentTimeMillis(); saveJoined()
            emit(Protocol.T_JOIN, jsonOf("nodeId" to id, "name" to selfName()), id)
            emit(Protocol.T_HISTORY_REQ, jsonOf("nodeId" to id, "since" to 0L), id)
        }
        openChannelId = textChannelOf(id)
        markReadLocked(textChannelOf(id))
        saveMembership()
        recompute()
    }

    /** Points focus at a joined node (joining it if needed) and opens its text channel. */
    fun focusNode(id: String) = op {
        if (dmPeer(id) != null) return@op openChannel(textChannelOf(id))
        val ch = membership.focus(id)
        ch.evicted?.let { leftLocked(it) }
        openChannelId = textChannelOf(id)
        markReadLocked(textChannelOf(id))
        saveMembership()
        recompute()
    }

    fun leaveNode(id: String) = op { leaveLocked(id); recompute() }

    internal fun leaveLocked(id: String) {
        if (!membership.isSubscribed(id)) return
        membership.leave(id)
        leftLocked(id)
        emit(Protocol.T_LEAVE, jsonOf("nodeId" to id), id)
        saveMembership()
    }

    /** What remains once a node is left: the open channel moves to the new focus. */
    internal fun leftLocked(id: String) {
        if (openChannelId?.let { nodeOfChannel(it) } == id) openChannelId = membership.focused?.let { textChannelOf(it) }
    }

    fun openChannel(channelId: String) = op {
        openChannelId = channelId
        markReadLocked(channelId)
        recompute()
    }

    fun hasRoomKey(id: String): Boolean = op { roomKeys.containsKey(id) }

    /** Owner setting: the node never touches a beacon. */
    fun setLocalOnly(id: String, on: Boolean) = op { ownerUpdate(id) { it.copy(localOnly = on) } }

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

    internal fun sendLocked(nodeId: String, channelId: String, text: String, replyToId: String?, drop: Boolean) {
        val t = text.trim()
        if (t.isEmpty()) return
        val now = System.currentTimeMillis()
        if (!mayPost(nodeId, now)) return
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
        val env = envelope(if (m.whisper) Protocol.T_WHISPER else Protocol.T_CHAT, chatBody(m), nodeId)
        outbox += Outgoing(env.getString("msgId"), m.id, channelId, env.toString(), now)
        saveOutbox()
        transmit(env, nodeId)
        recompute()
    }

    /** Sends every message still waiting for an acknowledgement again. */
    fun retryAllQueued() = op {
        outbox.replaceAll { o -> o.copy(tries = o.tries + 1) }
        outbox.forEach { o -> transmit(JSONObject(o.env), nodeOfChannel(o.channelId)) }
        saveOutbox()
        recompute()
    }

    /** Changes the text of one of your messages. */
    fun editMessage(msgId: String, text: String) = op {
        val m = history.values.flatten().firstOrNull { it.id == msgId && it.isSelf } ?: return@op
        val t = text.trim().ifEmpty { return@op }
        changeMine(msgId) { it.copy(text = t, edited = true) }
        emit(Protocol.T_EDIT, jsonOf("nodeId" to m.nodeId, "channelId" to m.channelId, "id" to msgId, "text" to t), m.nodeId)
        recompute()
    }

    /** Deletes a message: your own, or anyone's in a node you moderate. */
    fun deleteMessage(msgId: String) = op {
        val m = history.values.flatten().firstOrNull { it.id == msgId } ?: return@op
        if (!m.isSelf && nodes[m.nodeId]?.let { isModOrOwner(it, Identity.deviceId) } != true) return@op
        val body = jsonOf("nodeId" to m.nodeId, "channelId" to m.channelId, "id" to msgId)
        changeMessage(body) { it.copy(deleted = true, text = "") }
        emit(Protocol.T_DELETE, body, m.nodeId)
        recompute()
    }

    /** Adds a message to its channel's history; false when it was there already. */
    internal fun appendLocked(m: ChatMessage): Boolean {
        val list = history.getOrPut(m.channelId) { mutableListOf() }
        if (list.any { it.id == m.id }) return false
        list += m
        list.sortWith(HistoryTsComparator())
        nodes[m.nodeId]?.let { nodes[m.nodeId] = it.copy(lastSeen = maxOf(it.lastSeen, m.ts)) }
        saveHistory(m.channelId)
        return true
    }

    /** Adds your [emoji] to a message, or takes it back if it's there. */
    fun react(msgId: String, emoji: String) = op {
        val m = history.values.flatten().firstOrNull { it.id == msgId } ?: return@op
        val byEmoji = reactors.getOrPut(msgId) { HashMap() }
        val who = byEmoji.getOrPut(emoji) { HashSet() }
        val on = who.add(Identity.deviceId)
        if (!on) who -= Identity.deviceId
        if (who.isEmpty()) byEmoji.remove(emoji)
        saveReactions()
        emit(Protocol.T_REACT, jsonOf("nodeId" to m.nodeId, "channelId" to m.channelId, "id" to msgId, "emoji" to emoji, "on" to on), m.nodeId)
        recompute()
    }

    fun setSaved(msgId: String, on: Boolean) = op {
        if (on) saved += msgId else saved -= msgId
        saveSaved(); recompute()
    }

    // ── unread ──

    internal fun countsAsUnread(m: ChatMessage): Boolean =
        !m.isSelf && !m.system && !m.deleted && !Settings.isBlocked(m.fromId) && m.ts > (readTs[m.channelId] ?: 0L)

    /** Unread messages in a node's channels; a node whose level is "nothing" has none. */
    fun nodeUnreadCount(id: String): Int = op {
        val p = Settings.flow.value
        if (p.levelFor(id) == NotifLevel.NONE) 0
        else history.entries.filter { nodeOfChannel(it.key) == id }.sumOf { e -> e.value.count { countsAsUnread(it) } }
    }

    fun markRead(channelId: String) = op { markReadLocked(channelId); recompute() }

    internal fun markReadLocked(channelId: String) {
        val newest = history[channelId]?.filter { !it.isSelf }?.maxOfOrNull { it.ts } ?: 0L
        if (newest > (readTs[channelId] ?: 0L)) {
            readTs[channelId] = newest; saveRead()
            val nodeId = nodeOfChannel(channelId)
            emit(Protocol.T_READ, jsonOf("nodeId" to nodeId, "channelId" to channelId, "upTo" to newest), nodeId)
        }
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
    fun adminDeleteNode(id: String) = op { deleteLocked(id); recompute() }

    internal fun deleteLocked(id: String) {
        membership.leave(id); leftLocked(id)
        nodes.remove(id); roomKeys.remove(id); nodeEnvs.remove(id)
        history.keys.filter { nodeOfChannel(it) == id }.forEach { ch ->
            history.remove(ch); readTs.remove(ch); historyFile(ch).delete()
        }
        saveNodes(); saveMembership(); saveRoomKeys(); saveRead(); saveNodeEnvs()
    }

    // ── media ──

    internal val mediaDir get() = File(dir, "media").apply { mkdirs() }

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
    internal fun forgetMissingMedia(): Boolean {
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
                val shown = list.filter { !it.deleted && !Settings.isBlocked(it.fromId) }
                shown.lastOrNull()?.let { m -> if ((last[room]?.ts ?: 0L) <= m.ts) last[room] = m }
                if (p.levelFor(room) != NotifLevel.NONE) unread[room] = (unread[room] ?: 0) + shown.count { countsAsUnread(it) }
            }
            // an open whisper room shows before its first message
            val dms = (history.keys + listOfNotNull(openChannelId)).map { nodeOfChannel(it) }.filter { it.startsWith("dm:") }.distinct().map { room ->
                Node(room, roomName(room), "",
                    last[room]?.ts ?: 0L)
            }
            val now = System.currentTimeMillis()
            people.replaceAll { _, who -> if (now - who.lastSeen > Protocol.STALE_MS && who.reach != Reach.LOST) who.copy(reach = Reach.LOST, link = 0) else who }
            _state.value = _state.value.copy(
                self = selfPerson(),
                people = people.values.map { who -> p.nicknames[who.deviceId]?.let { who.copy(name = it) } ?: who }
                    .sortedWith(SnapshotSortedByDeviceId()),
                beacons = beaconInfos(p),
                members = members.mapValues { it.value.toSet() },
                offlineReadyAt = offlineReadyAt.toMap(),
                nodes = nodes.values.sortedWith(SnapshotSortedById()),
                subscribed = membership.subscribed,
                dms = dms,
                unread = unread,
                lastLine = last,
                outbox = outbox.size,
                verified = verified.toSet(),
                keyChanged = keyChanged.toSet(),
                tags = tags.toMap(),
            )
            recomputeChat()
            writeWidget()
        }
    }

    internal var widgetWritten: List<Pair<String, Int>>? = null

    /** Writes the home-screen widget when its rooms or their unread counts change. */
    fun writeWidget() = op {
        val p = Settings.flow.value
        val rooms = membership.subscribed.mapNotNull { nodes[it] }
            .sortedWith(LastSeenThenComparator(UnreadThenComparator(PinnedRoomComparator(p), this)))
            .take(6).map { it to nodeUnreadCount(it.id) }
        val sig = rooms.map { it.first.id + it.first.name to it.second }
        if (sig == widgetWritten) return@op
        widgetWritten = sig
        space.constellations.SkyWidget.write(ctx, rooms)
    }

    /** Rebuilds the open channel's messages: reactions, saved marks, blocked people hidden. */
    fun recomputeChat() {
        synchronized(lock) {
            val ch = openChannelId
            val now = System.currentTimeMillis()
            val msgs = ch?.let { history[it] }.orEmpty()
                .filter { !Settings.isBlocked(it.fromId) }
                .map { m ->
                    val out = outbox.firstOrNull(AckBodyMatcher(m.id))
                    m.copy(
                        reactions = reactors[m.id]?.mapValues { it.value.size }.orEmpty(),
                        saved = m.id in saved,
                        pending = out != null, stale = out != null && now - out.firstTs > Protocol.STALE_MS,
                    )
                }
                .sortedWith(RecomputeChatSortedBy())
            _state.value = _state.value.copy(channelId = ch, messages = msgs, pinned = msgs.filter { it.id in pinned },
                typing = typingIn(ch), searchQuery = searchQuery, searchHits = searchHits.toList())
        }
    }

    // ── storage ──

    internal fun load() {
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
        readJsonObject("offline.json")?.let { o -> o.keys().forEach { offlineReadyAt[it] = o.optLong(it) } }
        readJsonObject("envs.json")?.let { o -> o.keys().forEach { nodeEnvs[it] = o.optString(it) } }
        readJsonObject("joined.json")?.let { o -> o.keys().forEach { joinedAt[it] = o.optLong(it) } }
        readJson("pinned.json")?.strings()?.let { pinned += it }
        readJson("verified.json")?.strings()?.let { verified += it }
        pruneRetention()
        recompute()
    }

    /** Drops messages older than each node's retention. */
    internal fun pruneRetention() {
        val now = System.currentTimeMillis()
        history.forEach { (ch, list) ->
            val days = nodes[nodeOfChannel(ch)]?.retainDays ?: 0
            if (days > 0 && list.removeAll(RetentionCutoffPredicate(now - days * 86_400_000L))) saveHistory(ch)
        }
    }

    internal fun readJson(name: String): JSONArray? = runCatching { File(dir, name).takeIf { it.exists() }?.let { JSONArray(it.readText()) } }.getOrNull()
    internal fun readJsonObject(name: String): JSONObject? = runCatching { File(dir, name).takeIf { it.exists() }?.let { JSONObject(it.readText()) } }.getOrNull()

    /** Writes whole files through a rename, so a crash never leaves half a file. */
    internal fun write(f: File, text: String) {
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text); tmp.renameTo(f)
    }

    internal fun historyFile(channelId: String) = File(dir, "history/" + java.net.URLEncoder.encode(channelId, "UTF-8") + ".json")
    internal fun saveHistory(channelId: String) =
        write(historyFile(channelId), JSONArray().also { a -> history[channelId].orEmpty().forEach { a.put(it.toJson()) } }.toString())
    internal fun saveNodes() = write(File(dir, "nodes.json"), JSONArray().also { a -> nodes.values.forEach { a.put(it.toJson()) } }.toString())
    internal fun saveMembership() = write(File(dir, "membership.json"), JSONObject()
        .put("subscribed", membership.subscribed.toJsonArray()).put("focused", membership.focused ?: JSONObject.NULL)
        .put("open", openChannelId ?: JSONObject.NULL).toString())
    internal fun saveRead() = write(File(dir, "read.json"), JSONObject(readTs).toString())
    internal fun saveSaved() = write(File(dir, "saved.json"), saved.toJsonArray().toString())
    internal fun saveReactions() = write(File(dir, "reactions.json"), JSONObject().also { o ->
        reactors.forEach { (id, byEmoji) -> o.put(id, JSONObject().also { e -> byEmoji.forEach { (k, v) -> e.put(k, v.toJsonArray()) } }) }
    }.toString())
    internal fun saveKeys() = write(File(dir, "keys.json"), JSONObject(pinnedKeys).toString())
    internal fun saveRoomKeys() = write(File(dir, "roomkeys.json"), JSONObject().also { o ->
        roomKeys.forEach { (k, v) -> o.put(k, android.util.Base64.encodeToString(v, android.util.Base64.NO_WRAP)) }
    }.toString())
    internal fun saveOffline() = write(File(dir, "offline.json"), JSONObject(offlineReadyAt).toString())
    internal fun saveNodeEnvs() = write(File(dir, "envs.json"), JSONObject(nodeEnvs).toString())
    internal fun saveJoined() = write(File(dir, "joined.json"), JSONObject(joinedAt).toString())
    internal fun saveCarried() = write(File(dir, "carried.json"), JSONArray().also { a ->
        carried.forEach { a.put(JSONObject().put("msgId", it.msgId).put("nodeId", it.nodeId).put("env", it.env).put("expires", it.expires)) }
    }.toString())
    internal fun saveOutbox() = write(File(dir, "outbox.json"), JSONArray().also { a ->
        outbox.forEach { a.put(JSONObject().put("msgId", it.msgId).put("bodyId", it.bodyId).put("channelId", it.channelId).put("env", it.env).put("firstTs", it.firstTs).put("tries", it.tries)) }
    }.toString())
    internal fun savePinned() = write(File(dir, "pinned.json"), pinned.toJsonArray().toString())
    internal fun saveVerified() = write(File(dir, "verified.json"), verified.toJsonArray().toString())

    companion object {
        /** A drop lives a day. */
        const val DROP_MS = 86_400_000L
    }
}
