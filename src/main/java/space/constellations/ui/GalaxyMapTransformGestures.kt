package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pinch/pan gestures on the map: zoom around the centroid, carry the pan and
 * record the touch.
 */
private suspend fun PointerInputScope.galaxyMapTransformGestures(
    zoomA: Animatable<Float, AnimationVector1D>,
    bc: Offset,
    panA: Animatable<Offset, AnimationVector2D>,
    scope: CoroutineScope,
    lastTouch: MutableState<Long>,
    snapDone: MutableState<Boolean>,
    flung: MutableState<Boolean>,
    panVel: MutableState<Offset>,
) {
    detectTransformGestures { centroid, pan, zoom, _ ->
        val oldZ = zoomA.value
        val newZ = galaxyMapClampZoom(oldZ * zoom)
        val pivot = centroid - bc
        // The gesture callback is not suspending, so the snaps run in the scope.
        scope.launch {
            // Shift the pan by pivot × (1 − newZ/oldZ) so the point under the centroid stays put.
            // For example, pivot (100, 0) zooming from 1 to 2 moves the pan by (−100, 0). Both
            // zooms are read before the launch.
            panA.snapTo(panA.value + pan + pivot * (1f - newZ / oldZ))
            zoomA.snapTo(newZ)
        }
        galaxyMapTouchInput(lastTouch, snapDone, flung)
        if (pan != Offset.Zero) galaxyMapCarryFling(galaxyMapPanVel(panVel), pan)
    }
}
