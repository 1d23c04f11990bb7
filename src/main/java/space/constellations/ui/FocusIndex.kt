/*
 * Focuses the engine on the subscribed node at a list position and gives a tick, skipping
 * out-of-range positions and the node already joined.
 */
package space.constellations.ui

import android.view.View
import androidx.compose.runtime.State
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs

class FocusIndex(
    private val graphState: State<GraphState>,
    private val joined: Node,
    private val engine: MeshEngine,
    private val view: View,
    private val prefsState: State<Prefs>,
) : (Int) -> Unit {
    override operator fun invoke(i: Int) {
        // getOrNull returns null for a negative or too-large index instead of throwing.
        val id = graphState.value.subscribed.toList().getOrNull(i)
        // Skipping the joined node avoids a redundant focus call and tick.
        if (id != null && id != joined.id) {
            engine.focusNode(id)
            Feedback.tick(view, prefsState.value.haptics)
        }
    }
}
