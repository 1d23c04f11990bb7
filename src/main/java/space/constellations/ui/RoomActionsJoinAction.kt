/*
 * Join button handler that asks the mesh engine to join the node with this node's id.
 */
package space.constellations.ui

import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node

internal class RoomActionsJoinAction(
    private val engine: MeshEngine,
    private val node: Node
) : () -> Unit {
    override fun invoke() {
        engine.joinNode(node.id)
    }
}
