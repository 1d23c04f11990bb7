/*
 * Matches messages whose system flag is set, ignoring every other field.
 */
package space.constellations.mesh

internal object SystemMessagePredicate : (ChatMessage) -> Boolean {
    override fun invoke(it: ChatMessage): Boolean = it.system
}
