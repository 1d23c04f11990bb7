package space.constellations.mesh

/**
 * One beacon in the sky. [up] is reachability; [home] marks the beacon
 * this phone is enrolled on.
 */
data class BeaconInfo(
    val url: String,
    val up: Boolean,
    val home: Boolean,
    val rttMs: Long?,
    val lastFrameAt: Long,
    val name: String,
    val motd: String,
    val pubKey: String,
    // Whether this beacon's key has changed.
    val keyChanged: Boolean,
    val peers: List<String>
) {
    /** Host part of [url]. */
    val host: String get() = url.substringAfter("://").substringBefore("/")
}
