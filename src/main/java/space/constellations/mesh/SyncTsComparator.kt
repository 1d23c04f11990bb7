/*
 * Orders chat messages by ts ascending, so the oldest message comes first.
 */
package space.constellations.mesh

internal class SyncTsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage) = compareValues(a.ts, b.ts)
}
