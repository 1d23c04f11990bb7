/*
 * Orders chat messages by timestamp ascending, so the oldest message comes first.
 */
package space.constellations.mesh

internal class RecomputeChatSortedBy : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.ts, b.ts)
}
