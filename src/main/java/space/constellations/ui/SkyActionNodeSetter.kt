/*
 * Stores the given node as the overlays' skyActionNode, replacing any earlier one.
 */
package space.constellations.ui

import space.constellations.mesh.Node

class SkyActionNodeSetter(private val ov: Overlays) : (Node) -> Unit {
    override operator fun invoke(it: Node) {
        ov.skyActionNode = it
    }
}
