package space.constellations.mesh

/** A single chat message (public or whisper). */
data class ChatMessage(
    val id: String, val nodeId: String, val channelId: String, val fromId: String,
    val fromName: String, val text: String, val ts: Long, val isSelf: Boolean = false,
    val system: Boolean = false,
    val voicePath: String? = null,
    val voiceMs: Int = 0,
    val imagePath: String? = null,
    val imageW: Int = 0,
    val imageH: Int = 0,
    val imageHave: Int = 0,
    val imageTotal: Int = 0,
    val replyToId: String? = null,
    val replyText: String? = null,
    val reactions: Map<String, Int> = emptyMap(),
    val whisper: Boolean = false,
    val mentionsMe: Boolean = false,
    val edited: Boolean = false,
    val deleted: Boolean = false,
    /** How many peers have received this. */
    val deliveredCount: Int = 0,
    val pending: Boolean = false,
    val stale: Boolean = false,
    val locked: Boolean = false,
    val saved: Boolean = false,
    val hops: Int = 0,
    val drop: Boolean = false, val expires: Long = 0L,
    val cardId: String? = null, val cardName: String? = null, val cardPk: String? = null,
    val seenBy: List<String> = emptyList(),
    val geoLat: Double? = null, val geoLon: Double? = null,
    val viaRelay: Boolean = false,
    val haptic: List<Int> = emptyList(),
    val lane: String? = null
)
