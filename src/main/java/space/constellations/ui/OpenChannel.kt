/*
 * Opens a channel and switches to the chat tab, calling joinNode first only when the given node
 * differs from the joined one, so the current node is not rejoined.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine

internal class OpenChannel(
    private val engine: MeshEngine,
    private val state: State<GraphState>,
    private val tab: MutableState<Tab>,
) : ((String, String) -> Unit) {
    override fun invoke(nodeId: String, channelId: String) {
        if (nodeId != state.value.self.joinedNodeId) engine.joinNode(nodeId); engine.openChannel(channelId); tab.value = Tab.CHAT
    }
}
