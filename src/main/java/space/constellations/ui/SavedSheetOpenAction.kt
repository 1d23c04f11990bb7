/*
 * Opens a saved message's conversation by passing its node id and channel id to onOpen.
 */
package space.constellations.ui

import space.constellations.mesh.ChatMessage

internal class SavedSheetOpenAction(
    private val onOpen: (String, String) -> Unit,
    private val message: ChatMessage
) : () -> Unit {
    override fun invoke() {
        onOpen(message.nodeId, message.channelId)
    }
}
