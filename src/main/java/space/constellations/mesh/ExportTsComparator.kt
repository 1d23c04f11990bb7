package space.constellations.mesh

/**
 * Orders chat messages by ts ascending, so the oldest message comes first.
 */
internal class ExportTsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.ts, b.ts)
}
