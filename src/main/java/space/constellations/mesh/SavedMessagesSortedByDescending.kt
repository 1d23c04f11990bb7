/*
 * Orders messages newest first by comparing b's timestamp with a's.
 */
package space.constellations.mesh

internal class SavedMessagesSortedByDescending : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(b.ts, a.ts)
}
