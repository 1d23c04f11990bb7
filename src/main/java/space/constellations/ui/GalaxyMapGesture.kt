package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The map's transform gesture: records the touch time and pan velocity, then snaps zoom and pan so the scene
 * scales about the centroid and follows the fingers. */
internal class GalaxyMapGesture(
    private val zoomA: Animatable<Float, AnimationVector1D>,
    private val bc: Offset,
    private val panA: Animatable<Offset, AnimationVector2D>,
    private val scope: CoroutineScope,
    private val lastTouch: MutableState<Long>,
    private val snapDone: MutableState<Boolean>,
    private val flung: MutableState<Boolean>,
    private val panVel: MutableState<Offset>,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, panChange: Offset, zoomChange: Float, rotation: Float) {
        // remember the finger's actual velocity the instant it moves, so a release can be thrown, not dropped dead
        val nowNs = System.nanoTime()
        // Clamped to 4–50 ms so tiny gaps can't inflate velocity; the first event after a pause
        // counts as 50 ms.
        val dt = ((nowNs - lastTouch.value) / 1e9f).coerceIn(0.004f, 0.05f)
        lastTouch.value = nowNs; snapDone.value = false; flung.value = false
        // Example: a 2 px move over 10 ms samples 200/s and adds 76 to the kept 62%.
        panVel.value = panVel.value * 0.62f + (panChange / dt) * 0.38f
        // scale about the centroid and solve the pan so the world point beneath the fingers stays under them
        // (inverse of map(u)=bc+(u-bc)*z+p)
        val nz = (zoomA.value * zoomChange).coerceIn(0.22f, 3.4f)
        val under = ((centroid - bc) - panA.value) / zoomA.value   // pre-gesture world point under the fingers
        // Example: bc and pan zero, zoom 1, centroid (100,0), zoomChange 2 gives np (-100,0), and
        // map(100) is 100 again.
        val np = (centroid - bc) - under * nz + panChange          // keep it under the CURRENT fingers
        scope.launch { zoomA.snapTo(nz) }
        // snapTo cancels a running fling decay, so touching stops the coast.
        scope.launch { panA.snapTo(np) }
    }
}
