/*
 * Binds a node to the enter callback, passing on only its id.
 */
package space.constellations.ui

import space.constellations.mesh.Node

internal class EnterNode(
    private val onEnter: (String) -> Unit,
    private val n: Node,
) : () -> Unit {
    override fun invoke() {
        onEnter(n.id)
    }
}
