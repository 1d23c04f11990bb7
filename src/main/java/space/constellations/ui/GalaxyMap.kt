package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.constellations.mesh.GraphState
import space.constellations.mesh.Node

// The galaxy map's geometry. World points sit around you at the origin; on screen a world point u
// lands at bc + u * zoom + pan, bc being the box centre.

/** The zoom range of the map. */
internal fun galaxyMapClampZoom(z: Float): Float = z.coerceIn(0.22f, 3.4f)

/** A node's home in the world: a fixed place from its id, so every phone lays it out alike. */
internal fun homeOf(id: String): Offset {
    val h = id.hashCode()
    val angle = ((h ushr 4) and 0xffff) / 65536f * 2f * Math.PI.toFloat()
    val r = 150f + ((h ushr 20) and 0x3ff) / 1024f * 420f
    return Offset(cos(angle) * r, sin(angle) * r)
}

/** How close a node is to you: 1 for joined ones, less for those only heard of. */
internal fun familiarityOf(n: Node, s: GraphState): Float = when {
    n.id in s.subscribed -> 1f
    n.ownerId == s.self.deviceId -> 0.8f
    (s.unread[n.id] ?: 0) > 0 -> 0.6f
    else -> 0.3f
}

/** Where a node drifts to: a shared layout slot, else its home pulled in by familiarity. */
internal fun targetOf(layout: HashMap<String, Offset>, stateRef: State<GraphState>, n: Node): Offset =
    layout[n.id] ?: homeOf(n.id) * (1.3f - 0.6f * familiarityOf(n, stateRef.value))

/** The world point under a screen point. */
internal fun worldAt(
    bc: Offset,
    panA: Animatable<Offset, AnimationVector2D>,
    zoomA: Animatable<Float, AnimationVector1D>,
    tap: Offset,
): Offset = (tap - bc - panA.value) / zoomA.value

/** The node under [tap], nearest first, within [hitSlop] px; null on empty space. */
internal fun hit(tap: Offset, bc: Offset, z: Float, p: Offset, nodes: List<Node>, pos: HashMap<String, Offset>, hitSlop: Float): String? =
    nodes.mapNotNull { n -> pos[n.id]?.let { n.id to (bc + it * z + p - tap).getDistance() } }
        .filter { it.second <= hitSlop }.minByOrNull { it.second }?.first

/** Flies the view so [world] is centred at [zoom]. */
internal fun flyTo(
    scope: CoroutineScope,
    panA: Animatable<Offset, AnimationVector2D>,
    zoomA: Animatable<Float, AnimationVector1D>,
    world: Offset,
    zoom: Float,
    durationMs: Int = 700,
) {
    val z = galaxyMapClampZoom(zoom)
    scope.launch { zoomA.animateTo(z, tween(durationMs, easing = Motion.emphasized)) }
    scope.launch { panA.animateTo(-world * z, tween(durationMs, easing = Motion.emphasized)) }
}

/** Flies out so you and every node fit the box above the HUD. */
internal fun fitAll(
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
) {
    val pts = nodesRef.value.map { pos[it.id] ?: targetOf(layout, stateRef, it) } + youWorld
    val minX = pts.minOf { it.x }; val maxX = pts.maxOf { it.x }
    val minY = pts.minOf { it.y }; val maxY = pts.maxOf { it.y }
    val w = (maxX - minX).coerceAtLeast(1f); val h = (maxY - minY).coerceAtLeast(1f)
    val z = minOf(boxW * 0.8f / w, (boxH - hudPx) * 0.8f / h)
    flyTo(scope, panA, zoomA, Offset((minX + maxX) / 2, (minY + maxY) / 2), z)
}

/** A touch on the map: the motion loop holds off until it has been idle a moment. */
internal fun galaxyMapTouchInput(lastTouch: MutableState<Long>, snapDone: MutableState<Boolean>, flung: MutableState<Boolean>) {
    lastTouch.value = System.nanoTime(); snapDone.value = false; flung.value = false
}

/** Keeps a smoothed per-frame pan velocity, which the motion loop throws on release. */
internal fun galaxyMapCarryFling(panVel: MutableState<Offset>, pan: Offset) {
    panVel.value = panVel.value * 0.62f + pan * 60f * 0.38f
}
