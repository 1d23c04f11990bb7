package space.constellations.mesh

/**
 * Orders chat messages by ts ascending, so older messages come before newer ones.
 */
internal class ChatListTsComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.ts, b.ts)
}
