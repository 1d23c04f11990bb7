package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import space.constellations.mesh.Node
import java.util.HashMap

/**
 * Hit-tests the tap against the node positions; a tap on empty space
 * triggers [onCreate].
 */
internal fun galaxyMapHitTest(
    bc: Offset,
    zoomA: Animatable<Float, AnimationVector1D>,
    panA: Animatable<Offset, AnimationVector2D>,
    pos: HashMap<String, Offset>,
    hitSlop: Float,
    onCreate: () -> Unit,
    nodesRef: State<List<Node>>,
): (Offset) -> Unit = { tap ->
    val id = hit(tap, bc, zoomA.value, panA.value, galaxyMapNodes(nodesRef), pos, hitSlop)
    if (id == null) onCreate()
}
