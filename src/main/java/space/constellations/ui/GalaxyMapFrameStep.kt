package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.exponentialDecay
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import space.constellations.mesh.GraphState
import space.constellations.mesh.Node

/** One frame of the map's motion: advances time, coasts a released fling, eases nodes toward their targets and prunes the trail */
internal class GalaxyMapFrameStep(
    private val last: Ref.LongRef,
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
) : (Long) -> Unit {
    override fun invoke(now: Long) {
        // First frame assumes one 60 Hz frame; later gaps are clamped to 50 ms so a stall can't
        // throw the spring step past its target.
        val dt = if (last.element == 0L) 0.016f else ((now - last.element) / 1e9f).coerceIn(0f, 0.05f)
        last.element = now
        t.value += dt
        // the touch counts as idle 130 ms after the last gesture event
        val idle = now - lastTouch.value > 130_000_000L
        if (idle && !snapDone.value) snapDone.value = true
        // once idle, hand the finger's release velocity to a decay animation so the view coasts
        if (idle && !flung.value) {
            flung.value = true
            val v = panVel.value; panVel.value = Offset.Zero
            // Velocity is cleared and flung set, so each release is thrown at most once; releases
            // under 90 per second just stop.
            if (v.getDistance() > 90f) scope.launch { panA.animateDecay(v, exponentialDecay()) }
        }
        // Nodes move only while no gesture is active.
        if (idle) {
            nodesRef.value.forEach { n ->
                if (n.id !in bornAt) bornAt[n.id] = t.value + (1f - familiarityOf(n, stateRef.value)) * 0.5f
                // re-read the target every frame and stream toward it, so shared layout change animates too
                val tgt = targetOf(layout, stateRef, n)
                val p = pos[n.id]
                if (p == null) {
                    pos[n.id] = tgt; vel[n.id] = Offset.Zero
                } else {
                    val v = vel[n.id] ?: Offset.Zero
                    // Once both gap and speed fall below 0.4 the node is pinned to its target,
                    // ending the integration.
                    if ((tgt - p).getDistance() >= 0.4f || v.getDistance() >= 0.4f) {
                        // Stiffness 9 with damping 6 gives ratio 6/(2·√9)=1, critically damped, so
                        // no overshoot.
                        val acc = (tgt - p) * 9f - v * 6f
                        val nv = v + acc * dt; pos[n.id] = p + nv * dt; vel[n.id] = nv
                    } else { pos[n.id] = tgt; vel[n.id] = Offset.Zero }
                }
            }
        }
        // drop trail points older than 22 seconds
        val cutoff = t.value - 22f
        if (trail.isNotEmpty()) trail.removeAll { it.second < cutoff }
        tick.value = now
    }
}
