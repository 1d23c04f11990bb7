/*
 * Binds a node to the pin callback as a no-argument click action.
 */
package space.constellations.ui

import space.constellations.mesh.Node

internal class PinNode(
    private val onPinRow: (Node) -> Unit,
    private val n: Node,
) : () -> Unit {
    override fun invoke() {
        onPinRow(n)
    }
}
