/*
 * Routes a tap on a node id: sealed nodes without a stored room key open the unlock overlay, and
 * all other ids end on the chat tab.
 */
package space.constellations.ui

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import space.constellations.mesh.Access
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Prefs

internal class SelectNodeById(
    private val engine: MeshEngine,
    private val ov: Overlays,
    private val view: View,
    private val state: State<GraphState>,
    private val prefs: State<Prefs>,
    private val tab: MutableState<Tab>,
) : ((String) -> Unit) {
    override fun invoke(id: String) {
        // A sealed node you lack the key for must be unlocked before you can enter.
        val n = state.value.nodes.firstOrNull { it.id == id }
        // An id missing from the node list skips this check and goes straight to joining.
        if (n != null && n.access == Access.SEALED && !engine.hasRoomKey(id)) ov.unlockNode = n
        else {
            val already = id == state.value.self.joinedNodeId
            // Join, tick and sound happen only when switching nodes, so reselecting the current
            // node just reopens chat.
            if (!already) {
                engine.joinNode(id)
                Feedback.tick(view, prefs.value.haptics)
                Feedback.cue(Feedback.Cue.JOIN, prefs.value.sound)
            }
            // Clears the node that BackToSkyAction records when leaving chat.
            ov.lastChatNode = null
            tab.value = Tab.CHAT
        }
    }
}
