package space.constellations.mesh

internal object SyncChannelsTextChannel : (String) -> String {
    /**
     * Maps each channel name to its text channel via textChannelOf.
     */
    override fun invoke(it: String): String = textChannelOf(it)
}
