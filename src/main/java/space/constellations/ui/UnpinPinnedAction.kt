/*
 * Binds one chat message and passes its id to the unpin callback each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.ChatMessage

internal class UnpinPinnedAction(
    private val onUnpin: (String) -> Unit,
    private val m: ChatMessage,
) : () -> Unit {
    override fun invoke() {
        onUnpin(m.id)
    }
}
