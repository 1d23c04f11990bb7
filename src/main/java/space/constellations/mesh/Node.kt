package space.constellations.mesh

/**
 * A node (space) in the mesh, together with its replicated settings.
 */
data class Node(
    val id: String,
    val name: String,
    val ownerId: String,
    val lastSeen: Long,
    val topic: String = "",
    val persistent: Boolean = false,
    val epoch: Long = 0,
    val beaconMembers: Int = 0,
    val mods: Set<String> = emptySet(),   // promoted moderators
    val banned: Set<String> = emptySet(),
    val hue: Float? = null,
    val welcome: String = "",                       // greeting shown on entering the node
    val access: Access = Access.OPEN,
    val allowed: Set<String> = emptySet(),
    val kid: String? = null,                        // key id (NodeCrypto.kidOf) of the node passphrase key; null = not set
    val postPolicy: PostPolicy = PostPolicy.EVERYONE,   // who may post
    val slowModeSec: Int = 0,                       // cooldown between posts per user
    val historyPolicy: HistoryPolicy = HistoryPolicy.FULL,
    val retainDays: Int = 0,                        // retention period in days
    val rules: String = "",
    val pending: Set<String> = emptySet(),
    val localOnly: Boolean = false
) {
    /**
     * Derived from access rather than stored, so it can never disagree with it. A node is sealed
     * only when access is SEALED.
     */
    val sealed: Boolean get() = access == Access.SEALED
    /** The node's default text channel. */
    fun defaultChannelId(): String = textChannelOf(id)
    /** The node's voice-call channel. */
    fun voiceChannelId(): String = voiceChannelOf(id)
}
