package space.constellations.mesh

/** The engine's published state: everything the screens read. */
data class GraphState(
    val self: Person,
    /** Every known node: joined ones and those heard of in the directory. */
    val nodes: List<Node> = emptyList(),
    /** Joined nodes, oldest first. */
    val subscribed: Set<String> = emptySet(),
    /** Whisper rooms (`dm:` ids) that hold messages, as rows with the peer's name. */
    val dms: List<Node> = emptyList(),
    /** The open channel and its messages, oldest first. */
    val channelId: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    /** Unread counts by node (or whisper room) id. */
    val unread: Map<String, Int> = emptyMap(),
    /** The newest message by node (or whisper room) id, for previews. */
    val lastLine: Map<String, ChatMessage> = emptyMap(),
    /** Everyone else heard of. */
    val people: List<Person> = emptyList(),
    val beacons: List<BeaconInfo> = emptyList(),
    /** Sent messages waiting for an acknowledgement. */
    val outbox: Int = 0,
    /** Device ids heard in each node (joins, posts, presence). */
    val members: Map<String, Set<String>> = emptyMap(),
    /** When each node was last prepared for offline use. */
    val offlineReadyAt: Map<String, Long> = emptyMap(),
    /** Pinned messages of the open channel, oldest first. */
    val pinned: List<ChatMessage> = emptyList(),
    /** Who is typing in the open channel: "name is typing…", or "name: what so far" with live typing. */
    val typing: List<String> = emptyList(),
    /** The last search and its hits, newest first: local ones, then the mesh's as they come. */
    val searchQuery: String = "",
    val searchHits: List<MeshEngine.SearchHit> = emptyList(),
    /** People whose key was checked in person, and those presenting another key than the pinned one. */
    val verified: Set<String> = emptySet(),
    val keyChanged: Set<String> = emptySet(),
    /** Others' personality tags by device id, from presence. */
    val tags: Map<String, List<String>> = emptyMap(),
)
