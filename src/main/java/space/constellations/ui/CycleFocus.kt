/*
 * Moves engine focus by d positions through the subscribed node ids, wrapping at either end, and
 * gives a tick using the haptics preference.
 */
package space.constellations.ui

import android.view.View
import androidx.compose.runtime.State
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs

class CycleFocus(
    private val joined: Node,
    private val engine: MeshEngine,
    private val view: View,
    private val graphState: State<GraphState>,
    private val prefsState: State<Prefs>,
) : (Int) -> Unit {
    override operator fun invoke(d: Int) {
        val ids = graphState.value.subscribed.toList()
        // With zero or one subscribed id there is nothing to cycle to, so no focus change or tick
        // happens.
        if (ids.size > 1) {
            // If joined.id is not in the list, i is -1. Example: with 3 ids, i=0 and d=-1 give
            // ((-1 % 3) + 3) % 3 = 2, the last id.
            val i = ids.indexOf(joined.id)
            // Wrap around in both directions, also for negative steps.
            engine.focusNode(ids[((i + d) % ids.size + ids.size) % ids.size])
            Feedback.tick(view, prefsState.value.haptics)
        }
    }
}
