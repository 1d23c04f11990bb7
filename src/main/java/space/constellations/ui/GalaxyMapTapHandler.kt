/*
 * Builds the map's tap callback. Each tap first clears the selection and sets the snap flag. It
 * then reads the current zoom and picks the first entry in zoomTiers that is more than 5% above
 * it. That choice is made at tap time, while the flight runs later in a coroutine launched in
 * scope.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.constellations.mesh.GraphState
import space.constellations.mesh.Node
import java.util.HashMap

/**
 * Tap: deselect, mark the snap done, then fly one zoom tier forward, or fit-all once
 * no higher tier is left.
 */
internal fun galaxyMapTapHandler(
    zoomA: Animatable<Float, AnimationVector1D>,
    zoomTiers: FloatArray,
    scope: CoroutineScope,
    selected: MutableState<String?>,
    snapDone: MutableState<Boolean>,
    boxW: Float,
    youWorld: Offset,
    boxH: Float,
    hudPx: Float,
    panA: Animatable<Offset, AnimationVector2D>,
    nodesRef: State<List<Node>>,
    pos: HashMap<String, Offset>,
    layout: HashMap<String, Offset>,
    stateRef: State<GraphState>,
    bc: Offset,
): (Offset) -> Unit = { tap ->
    galaxyMapSetSelected(selected, null)
    galaxyMapSetSnapDone(snapDone, true)
    val cur = zoomA.value
    // Next tier up by a real margin.
    val next = zoomTiers.firstOrNull { it > cur * 1.05f }
    scope.launch {
        // With tiers [1, 2, 4] and zoom 2.0, the limit is 2.1, so next is 4. With tiers [1, 2],
        // next is null, so galaxyMapTapCoroutine calls fitAll.
        galaxyMapTapCoroutine(
            next, tap, boxW, youWorld, boxH, hudPx, scope,
            panA, nodesRef, pos, layout, stateRef, zoomA, bc
        )
    }
}
