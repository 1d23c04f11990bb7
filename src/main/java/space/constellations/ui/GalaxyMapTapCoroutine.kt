/*
 * Runs the animated part of a map tap, using a target zoom the tap handler has already chosen.
 * With a target, it flies to the world point under the tap. Without one, it passes every layout
 * input on to fitAll.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import space.constellations.mesh.GraphState
import space.constellations.mesh.Node
import java.util.HashMap

/** Tap fly: step to next zoom, or fit-all. */
internal suspend fun galaxyMapTapCoroutine(
    next: Float?,
    tap: Offset,
    boxW: Float,
    youWorld: Offset,
    boxH: Float,
    hudPx: Float,
    scope: CoroutineScope,
    panA: Animatable<Offset, AnimationVector2D>,
    nodesRef: State<List<Node>>,
    pos: HashMap<String, Offset>,
    layout: HashMap<String, Offset>,
    stateRef: State<GraphState>,
    zoomA: Animatable<Float, AnimationVector1D>,
    bc: Offset,
) {
    // worldAt turns the tap's screen offset into a world point using the pan and zoom as they are
    // now, before flyTo starts moving either.
    if (next != null) flyTo(
        scope, panA, zoomA, worldAt(bc, panA, zoomA, tap), next
    )
    else fitAll(
        boxW, youWorld, boxH, hudPx, scope, panA, nodesRef, pos, layout, stateRef, zoomA
    )
}
