/*
 * Wraps a message list as a lazy sequence without copying it.
 */
package space.constellations.mesh

internal object SavedMessagesSequence : (List<ChatMessage>) -> Sequence<ChatMessage> {
    override fun invoke(it: List<ChatMessage>): Sequence<ChatMessage> = it.asSequence()
}
