/*
 * Holds the app's user settings as one immutable value in which every field has a default, so
 * calling the constructor with no arguments gives the starting settings. Because all fields are
 * val, changing a setting means building a new instance.
 */
package space.constellations.mesh

/**
 * Being a data class, two instances with equal fields compare equal, and copy(sound = false)
 * returns a new instance with only that field changed. By default DEFAULT_BEACON is both beaconUrl
 * and the only entry of beacons, all sets and maps start empty, and named arguments let callers
 * override any subset of fields.
 */
data class Prefs(
    val palette: Phos = Phos.ICE,
    val nightGround: Boolean = false,
    val textScale: Float = 1.0f,
    val scanlines: Boolean = false,
    val sound: Boolean = true,
    val haptics: Boolean = true,
    val reduceMotion: Boolean = false,
    val net: NetMode = NetMode.ONLINE,
    val beaconUrl: String = DEFAULT_BEACON,
    val beacons: List<String> = listOf(DEFAULT_BEACON),
    val listPublicly: Boolean = true,
    val notifDefault: NotifLevel = NotifLevel.ALL,
    val notifAll: Set<String> = emptySet(),
    val mentionsOnly: Set<String> = emptySet(),
    val muted: Set<String> = emptySet(),
    val blocked: Set<String> = emptySet(),
    val skyChart: Boolean = false,
    val eventMode: Boolean = false,
    val eventNodeId: String? = null,
    val nicknames: Map<String, String> = emptyMap(),
    val notes: Map<String, String> = emptyMap(),
    /** Quiet hours bounds, -1 by default. */
    val quietFrom: Int = -1,
    val quietTo: Int = -1,
    val hidePreviews: Boolean = false,
    val enterSends: Boolean = false,
    val hour12: Boolean = false,
    val dmPolicy: DmPolicy = DmPolicy.ANYONE,
    val secureScreen: Boolean = false,
    val mediaBudgetMb: Int = 256,
    val speakerDefault: Boolean = true,
    val quickReactions: List<String> = DEFAULT_REACTIONS,
    val compact: Boolean = false,
    val homeBeacons: Set<String> = emptySet(),
    /** Stored key per beacon. */
    val beaconKeys: Map<String, String> = emptyMap(),
    val signatureTones: Boolean = true,
    val lastSeenTag: String = "",
    val lastUpdateCheck: Long = 0L,
    val skyFollows: Boolean = true,
    /** Pinned rooms. */
    val pinnedRooms: Set<String> = emptySet(),
    /** Archived rooms. */
    val archivedRooms: Set<String> = emptySet(),
    val lowPower: Boolean = false,
    val liveTyping: Boolean = false,
    /** Up to eight words about yourself, shown on your profile. */
    val personalityTags: List<String> = emptyList(),
)
