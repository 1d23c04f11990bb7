package space.constellations.mesh

internal object NodeTextChannel : (String) -> String {
    /**
     * Maps each node id to its text channel via textChannelOf.
     */
    override fun invoke(it: String): String = textChannelOf(it)
}
