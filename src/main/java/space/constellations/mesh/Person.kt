package space.constellations.mesh

/** A peer in the constellation: identity plus radio presence. */
data class Person(
    val deviceId: String,
    val name: String,
    val joinedNodeId: String?,
    val lastSeen: Long,
    val isSelf: Boolean = false,
    val status: String = "",
    val reach: Reach = Reach.LOST,
    val voiceChannelId: String? = null,  // the channel they're sharing a push-to-talk in right now
    val link: Int = 0,
    val via: String? = null,
) {
    /** The glyph for this person. The hash is the sole source: the same
     *  deviceId always maps to the same glyph and the same hue. */
    val sigilGlyph: Char get() = SIGILS[(deviceId.hashCode() and 0x7fffffff) % SIGILS.length]
    /** The sigil's stable hue in degrees (0..359), derived from the deviceId hash. */
    val sigilHue: Float get() = (((deviceId.hashCode() ushr 8) and 0x7fffffff) % 360).toFloat()

    companion object {
        // Every glyph here is a single UTF-16 char, since sigilGlyph indexes by Char. Reordering
        // or resizing this string reassigns every person's glyph.
        private const val SIGILS = "✦✧✩✪✫✬✭✮✯⋆∗⁂⁕✺✹✸"
    }
}

/** How someone not yet named shows: the end of their device id. */
fun unnamed(deviceId: String): String = "…" + deviceId.takeLast(4)
