/*
 * Stateless function object that maps any node to its id field.
 */
package space.constellations.ui

import space.constellations.mesh.Node

internal object NodeIdSelector : (Node) -> String {
    override fun invoke(node: Node): String = node.id
}
