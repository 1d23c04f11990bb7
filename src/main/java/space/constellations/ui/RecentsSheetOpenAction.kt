/*
 * Opens a recent conversation by passing the node's id and the captured channel id to onOpen.
 */
package space.constellations.ui

import space.constellations.mesh.Node

internal class RecentsSheetOpenAction(
    private val onOpen: (String, String) -> Unit,
    private val node: Node,
    private val channelId: String
) : () -> Unit {
    override fun invoke() {
        onOpen(node.id, channelId)
    }
}
