package space.constellations.ui

import space.constellations.mesh.Node

/**
 * Rows whose id starts with "dm:" get no callback; every other row does.
 */
internal class OpenNodeActions(
    private val n: Node,
    private val onNodeActions: (Node) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // No node actions for DM rows.
        if (!n.id.startsWith("dm:")) onNodeActions(n)
    }
}
