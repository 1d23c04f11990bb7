/*
 * Drives the map's animation from a coroutine: run waits on withFrameNanos and passes each frame's
 * time to a GalaxyMapFrameStep. The positions, velocities, trail and gesture flags it hands over
 * are shared with the gesture handler, so both see each other's changes.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref
import space.constellations.mesh.GraphState
import space.constellations.mesh.Node

/** Runs [GalaxyMapFrameStep] on every frame while [motion] is on; the loop never completes. */
internal class GalaxyMapMotionLoop(
    private val motion: Boolean,
    private val scope: CoroutineScope,
    private val bornAt: HashMap<String, Float>,
    private val pos: HashMap<String, Offset>,
    private val vel: HashMap<String, Offset>,
    private val trail: ArrayList<Pair<String, Float>>,
    private val t: MutableState<Float>,
    private val lastTouch: MutableState<Long>,
    private val snapDone: MutableState<Boolean>,
    private val flung: MutableState<Boolean>,
    private val panVel: MutableState<Offset>,
    private val panA: Animatable<Offset, AnimationVector2D>,
    private val nodesRef: State<List<Node>>,
    private val stateRef: State<GraphState>,
    private val layout: HashMap<String, Offset>,
    private val tick: MutableState<Long>,
) {
    /**
     * withFrameNanos needs a frame clock in the coroutine context, so call this from a Compose
     * effect; the loop ends only when that coroutine is cancelled.
     */
    suspend fun run() {
        // With motion off, nothing advances t, positions or the trail.
        if (!motion) return
        // Starts at 0, which the frame step treats as the first frame and answers with a 0.016 s
        // step.
        val last = Ref.LongRef()
        // A new step object is built each frame, but all of them share this one ref and the same
        // collections, so elapsed time and positions carry over.
        while (true) withFrameNanos(
            GalaxyMapFrameStep(
                last, scope, bornAt, pos, vel, trail, t, lastTouch, snapDone, flung, panVel, panA,
                nodesRef, stateRef, layout, tick,
            ),
        )
    }
}
