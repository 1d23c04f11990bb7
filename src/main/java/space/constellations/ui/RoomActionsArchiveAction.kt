/*
 * Flips the archived flag for this node's room through the shared Settings object.
 */
package space.constellations.ui

import space.constellations.mesh.Node
import space.constellations.mesh.Settings

internal class RoomActionsArchiveAction(
    private val node: Node
) : () -> Unit {
    override fun invoke() {
        Settings.toggleArchivedRoom(node.id)
    }
}
