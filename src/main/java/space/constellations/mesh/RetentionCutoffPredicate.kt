/*
 * True for non-system messages with ts strictly below cutoff, so a message with ts equal to cutoff
 * fails.
 */
package space.constellations.mesh

internal class RetentionCutoffPredicate(private val cutoff: Long) : (ChatMessage) -> Boolean {
    override fun invoke(it: ChatMessage) = it.ts < cutoff && !it.system
}
