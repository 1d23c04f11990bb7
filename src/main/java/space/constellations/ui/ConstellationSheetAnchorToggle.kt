package space.constellations.ui

import space.constellations.mesh.Node

/** Toggles a node's anchor (persistent) flag via onSetAnchor. */
internal class ConstellationSheetAnchorToggle(
    /** Callback that anchors (true) or releases (false) the node. */
    private val onSetAnchor: (Boolean) -> Unit,
    /** The node being anchored or released. */
    private val node: Node
) : () -> Unit {
    override fun invoke() {
        // A persistent node is released (false); a non-persistent one is anchored (true).
        onSetAnchor(!node.persistent)
    }
}
