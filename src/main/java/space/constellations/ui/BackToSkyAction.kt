/*
 * Remembers the joined node's id as the last chat node, then switches the tab to the sky.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.Node

internal class BackToSkyAction(
    private val ov: Overlays,
    private val joined: Node,
    private val tab: MutableState<Tab>,
) : (() -> Unit) {
    override fun invoke() {
        ov.lastChatNode = joined.id; tab.value = Tab.SKY
    }
}
