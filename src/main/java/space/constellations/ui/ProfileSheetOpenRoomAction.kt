/*
 * Click handler that asks onOpenRoom to open the room identified by this node's id.
 */
package space.constellations.ui

import space.constellations.mesh.Node

internal class ProfileSheetOpenRoomAction(
    private val onOpenRoom: (String) -> Unit,
    private val node: Node
) : () -> Unit {
    override fun invoke() {
        onOpenRoom(node.id)
    }
}
