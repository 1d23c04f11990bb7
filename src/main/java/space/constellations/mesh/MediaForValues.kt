/*
 * Turns a map entry into a lazy sequence over its list of messages.
 */
package space.constellations.mesh

internal object MediaForValues : (Map.Entry<String, List<ChatMessage>>) -> Sequence<ChatMessage> {
    override fun invoke(it: Map.Entry<String, List<ChatMessage>>): Sequence<ChatMessage> = it.value.asSequence()
}
