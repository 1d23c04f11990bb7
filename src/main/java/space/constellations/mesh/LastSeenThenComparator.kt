package space.constellations.mesh

/**
 * Orders by previous first; only ties fall back to lastSeen, most recent first.
 */
internal class LastSeenThenComparator(private val previous: Comparator<Node>) : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0)
            previousCompare
        else
            compareValues(b.lastSeen, a.lastSeen)
    }
}
