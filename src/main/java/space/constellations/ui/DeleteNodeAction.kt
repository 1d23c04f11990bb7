/*
 * Calls the engine's adminDeleteNode with the node's id, then writes a note built from the node's
 * name, so a node named relay yields "deleted relay".
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node

internal class DeleteNodeAction(
    private val engine: MeshEngine,
    private val node: Node,
    private val noteState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        engine.adminDeleteNode(node.id)
        noteState.value = "deleted ${node.name}"
    }
}
