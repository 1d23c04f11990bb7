/*
 * Switches to the Chat tab, first focusing the engine on the last chat node if one is recorded.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine

class ChatOpener(
    private val ov: Overlays,
    private val engine: MeshEngine,
    private val tabState: MutableState<Tab>,
) : () -> Unit {
    override operator fun invoke() {
        // When no chat node is set, focus is left alone but the tab still changes.
        ov.lastChatNode?.let { engine.focusNode(it) }
        tabState.value = Tab.CHAT
    }
}
