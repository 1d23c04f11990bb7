/*
 * Orders messages by timestamp, newest first, by comparing b against a.
 */
package space.constellations.mesh

internal class MediaForSortedByDescending : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(b.ts, a.ts)
}
