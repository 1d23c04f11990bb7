package space.constellations.mesh

/**
 * Orders chat messages by ts ascending, so older history comes first.
 */
internal class HistoryTsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.ts, b.ts)
}
