package space.constellations.mesh

/**
 * Orders chat messages by ts ascending, so the oldest loaded message comes first.
 */
internal class LoadHistoryTsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.ts, b.ts)
}
