/*
 * Adapts the reply callback into a no-argument function that forwards each call.
 */
package space.constellations.ui

internal class ReplyAction(
    private val onReply: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onReply()
    }
}
