package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import java.util.HashMap

/** Fly to the node's current position, or to its home position if it has none yet. */
internal suspend fun galaxyMapFlyToNode(
    pos: HashMap<String, Offset>,
    id: String,
    scope: CoroutineScope,
    panA: Animatable<Offset, AnimationVector2D>,
    zoomA: Animatable<Float, AnimationVector1D>,
) {
    // A node with no entry in pos yet falls back to homeOf(id), so the fly always has a target.
    val w = pos[id] ?: homeOf(id)
    flyTo(scope, panA, zoomA, w, 1.2f)
}
