/*
 * Binds a node to the archive callback as a no-argument click action.
 */
package space.constellations.ui

import space.constellations.mesh.Node

internal class ArchiveNode(
    private val onArchiveRow: (Node) -> Unit,
    private val n: Node,
) : () -> Unit {
    override fun invoke() {
        onArchiveRow(n)
    }
}
