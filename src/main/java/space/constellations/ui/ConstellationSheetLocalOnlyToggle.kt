package space.constellations.ui

import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node

/** Toggles a node's local-only flag by id. */
internal class ConstellationSheetLocalOnlyToggle(
    /** The engine holding the node. */
    private val engine: MeshEngine,
    /** The node whose local-only flag is flipped. */
    private val node: Node
) : () -> Unit {
    override fun invoke() {
        // Calls the engine directly by id instead of a callback; the new flag inverts
        // node.localOnly.
        engine.setLocalOnly(node.id, !node.localOnly)
    }
}
