/*
 * Draws every known node as a small star figure around you at the world origin, with pan, zoom,
 * fling, selection, a trail of visited rooms and pulses where messages land. Node positions,
 * velocities, appearance times, shared layout slots and the trail live in remembered plain
 * collections that the motion loop mutates in place. Because those are not snapshot state, the
 * loop bumps a tick value each frame; the canvas and each label's placement read it, so they
 * redraw. Taps are hit-tested against the same positions: a first tap on a node selects it and
 * flies there, a second enters, and a tap on space climbs the zoom tiers.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs

/** Zoom steps a tap on empty space climbs, ascending; past the last it fits everything. */
private val ZoomTiers = floatArrayOf(0.6f, 1.2f, 2.2f, 3.2f)

/**
 * The galaxy map: every known node, joined or heard of, as its figure around you at the centre.
 * Pinch, pan and fling; a tap on space zooms a tier (or fits all), a tap on a node selects it and
 * flies there, a second tap or "enter" goes in. Messages pulse where they land; your path of rooms
 * trails behind.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GalaxyMapScreen(engine: MeshEngine, state: State<GraphState>, prefs: State<Prefs>, ov: Overlays, tab: MutableState<Tab>) {
    val s = state.value
    val p = prefs.value
    val enter = SelectNodeById(engine, ov, LocalView.current, state, prefs, tab)
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived loop, gestures and lambdas read the latest node
    // list without being restarted.
    val nodesRef = rememberUpdatedState(s.nodes)
    // Pan and zoom are animatable so flights, fits and flings can tween them; a world point u is
    // drawn at bc + u·zoom + pan.
    val panA = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val zoomA = remember { Animatable(1f) }
    // Plain HashMaps, mutated every frame without triggering recomposition; redraw comes from the
    // tick value instead.
    val pos = remember { HashMap<String, Offset>() }
    val vel = remember { HashMap<String, Offset>() }
    val bornAt = remember { HashMap<String, Float>() }
    val layout = remember { HashMap<String, Offset>() }
    val trail = remember { ArrayList<Pair<String, Float>>() }
    val t = remember { mutableStateOf(0f) }
    val lastTouch = remember { mutableStateOf(0L) }
    // Both start true and lastTouch starts at 0, so the first frame already counts as idle with
    // nothing left to snap or throw, and nodes begin moving at once.
    val snapDone = remember { mutableStateOf(true) }
    val flung = remember { mutableStateOf(true) }
    val panVel = remember { mutableStateOf(Offset.Zero) }
    val tick = remember { mutableStateOf(0L) }
    val selected = remember { mutableStateOf<String?>(null) }
    val pulses = remember { mutableStateListOf<UiPulse>() }
    LaunchedEffect(engine) { engine.pulses.collect(PulseCollector(pulses, this)) }
    // Keyed on reduceMotion, so toggling it restarts the loop with motion on or off.
    LaunchedEffect(p.reduceMotion) {
        GalaxyMapMotionLoop(!p.reduceMotion, scope, bornAt, pos, vel, trail, t, lastTouch, snapDone, flung, panVel, panA,
            nodesRef, state, layout, tick).run()
    }
    // where you go leaves a trail; with "sky follows" the view flies along
    val focused = s.self.joinedNodeId
    // Each change of the joined node appends it to the trail with the current map time; the view
    // flies there only with "sky follows" on and motion not reduced.
    LaunchedEffect(focused) {
        if (focused != null) {
            trail += focused to t.value
            if (p.skyFollows && !p.reduceMotion) galaxyMapFlyToNode(pos, focused, scope, panA, zoomA)
        }
    }
    // Selecting an already selected node enters it. Otherwise the fly target is the node's current
    // position, or its home when it has not been placed yet.
    val pick: (String) -> Unit = { id ->
        if (galaxyMapSelected(selected) == id) enter(id)
        else {
            galaxyMapSetSelected(selected, id)
            scope.launch { galaxyMapDelayedFly(id, pos[id] ?: homeOf(id), zoomA, selected, scope, panA) }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(bg0)) {
        val density = LocalDensity.current
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        val bc = Offset(w / 2, h / 2)
        val hudPx = with(density) { 120.dp.toPx() }
        val slop = with(density) { 28.dp.toPx() }
        val unit = with(density) { 1.dp.toPx() }
        // a node is where the motion has it; with motion off, at its target
        val at = { n: Node -> if (p.reduceMotion) targetOf(layout, state, n).also { pos[n.id] = it } else pos.getOrPut(n.id) { targetOf(layout, state, n) } }
        val screen = { n: Node -> bc + at(n) * zoomA.value + panA.value }
        // Refits whenever the box size changes; you are passed as the origin.
        LaunchedEffect(w, h) { fitAll(w, Offset.Zero, h, hudPx, scope, panA, nodesRef, pos, layout, state, zoomA) }
        val tapEmpty = galaxyMapTapHandler(zoomA, ZoomTiers, scope, selected, snapDone, w, Offset.Zero, h, hudPx, panA, nodesRef, pos, layout, state, bc)
        Canvas(
            Modifier.fillMaxSize()
                .pointerInput(bc) { detectTransformGestures(onGesture = GalaxyMapGesture(zoomA, bc, panA, scope, lastTouch, snapDone, flung, panVel)) }
                .pointerInput(bc) {
                    // A press marks a touch so the motion holds off. A long press goes to the
                    // hit-test helper, which can open the create dialog; a tap picks the nearest
                    // node within 28 dp, else goes to the empty-space zoom handler.
                    detectTapGestures(
                        onPress = { galaxyMapPressReset(this, it, lastTouch, snapDone) },
                        onLongPress = galaxyMapHitTest(bc, zoomA, panA, pos, slop, { ov.showCreate = true }, nodesRef),
                        onTap = { tap -> hit(tap, bc, zoomA.value, panA.value, nodesRef.value, pos, slop)?.let(pick) ?: tapEmpty(tap) },
                    )
                },
        ) {
            // Reading tick subscribes this draw block to it, so every frame the loop ends causes a
            // redraw.
            tick.value // redrawn every frame of the motion loop
            val z = zoomA.value
            // You are at world origin, so your screen point is just the box centre plus pan.
            val you = bc + panA.value
            // the trail: the rooms you went to, fading with age
            trail.zipWithNext().forEach { (a, b) ->
                val na = nodesRef.value.firstOrNull { it.id == a.first } ?: return@forEach
                val nb = nodesRef.value.firstOrNull { it.id == b.first } ?: return@forEach
                // Fades by the age of the later point: one reached 11 s ago gives 1 − 11/22 = 0.5,
                // and older segments never drop below 0.1.
                val fade = (1f - (t.value - b.second) / 22f).coerceIn(0.1f, 1f)
                drawLine(accent.copy(alpha = 0.35f * fade), screen(na), screen(nb), strokeWidth = 1.5f * unit)
            }
            drawCircle(accent, radius = 4f * unit, center = you)
            drawCircle(accent.copy(alpha = 0.4f), radius = 9f * unit, center = you, style = Stroke(unit))
            nodesRef.value.forEach { n ->
                val c = screen(n)
                val fam = familiarityOf(n, s)
                // bornAt is delayed by (1 − familiarity)·0.5 s, and the figure fades in over the
                // next 0.6 s; a node at 0.3 starts 0.35 s after it is first seen and is fully
                // visible 0.95 s after. A node with no bornAt entry counts as born at time 0.
                val born = ((t.value - (bornAt[n.id] ?: 0f)) / 0.6f).coerceIn(0f, 1f)
                // Familiarity also sets the alpha ceiling, from 0.35 for heard-of nodes to 1 for
                // joined ones.
                val alpha = (if (p.reduceMotion) 1f else born) * (0.35f + 0.65f * fam)
                val star = Color.hsv(n.hue ?: sigilHueOf(n.id), 0.3f + 0.3f * fam, 0.95f)
                // Zoom is clamped to 0.6–1.6 here, so figures neither vanish when zoomed out nor
                // balloon when zoomed in; a joined node at zoom 1 spans 36 dp.
                val span = (18f + 18f * fam) * unit * z.coerceIn(0.6f, 1.6f)
                // Figure points are taken as a unit square centred on (0.5, 0.5) and scaled by
                // span around the node's screen point.
                val figure = figureFor(n.id).map { c + (it - Offset(0.5f, 0.5f)) * span }
                figure.zipWithNext().forEach { (a, b) -> drawLine(star.copy(alpha = alpha * 0.45f), a, b, strokeWidth = unit) }
                // The figure's first point is its brightest star, drawn larger.
                figure.forEachIndexed { i, o -> drawCircle(star.copy(alpha = alpha), radius = (if (i == 0) 2.6f else 1.6f) * unit, center = o) }
                if (n.id == selected.value) drawCircle(accent, radius = span * 0.75f, center = c, style = Stroke(1.5f * unit))
            }
            // a message lands: a ring grows and fades over 1.9 s
            val now = System.nanoTime()
            pulses.forEach { pu ->
                val n = nodesRef.value.firstOrNull { it.id == pu.nodeId } ?: return@forEach
                // Age runs from 0 to 1 over 1.9 s; the ring grows from 10 to 50 dp as it fades,
                // and stays clear once its age reaches 1.
                val age = ((now - pu.at) / 1.9e9f).coerceIn(0f, 1f)
                drawCircle(Live.copy(alpha = 1f - age), radius = (10f + 40f * age) * unit, center = screen(n), style = Stroke(1.5f * unit))
            }
            // Drawn last, so the scanlines cover the whole map.
            if (p.scanlines) DrawScanlines()
        }
        // names under the figures: tap selects (again: enter), a long press opens the room's actions
        s.nodes.forEach { n ->
            Text(
                n.name + if (n.sealed) " 🔒" else "",
                style = Type.meta.copy(color = if (n.id in s.subscribed) textMid else textLo),
                maxLines = 1,
                modifier = Modifier
                    .layout { m, c ->
                        val pl = m.measure(c.copy(minWidth = 0, minHeight = 0))
                        // Reading tick in the placement block reruns only placement each frame, so
                        // labels follow moving figures without being measured again.
                        layout(pl.width, pl.height) {
                            tick.value
                            val sp = screen(n)
                            // Centred under the figure, 22 dp below its point.
                            pl.place((sp.x - pl.width / 2f).roundToInt(), (sp.y + 22f * unit).roundToInt())
                        }
                    }
                    .combinedClickable(onClick = { pick(n.id) }, onLongClick = { SkyActionNodeSetter(ov)(n) }),
            )
        }
        // Header row over the map: back to the sky, the title and a count of the known nodes.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = Space.md), verticalAlignment = Alignment.CenterVertically) {
            HeaderAction("← sky", "back to your rooms", TabToggle(tab))
            Text("galaxy", style = Type.header, modifier = Modifier.weight(1f).padding(start = Space.sm))
            Text("${s.nodes.size} known", style = Type.meta)
        }
        // Null when nothing is selected or the selected node is no longer known, which shows the
        // hint instead.
        val sel = s.nodes.firstOrNull { it.id == selected.value }
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().background(bg1).padding(Space.lg)) {
            if (sel == null) Text("tap a constellation to select it, tap space to zoom", style = Type.metaProse)
            else Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(sel.name, style = Type.channel, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        listOfNotNull(
                            if (sel.id in s.subscribed) "joined" else "heard of",
                            "sealed".takeIf { sel.sealed }, sel.topic.takeIf { it.isNotEmpty() },
                        ).joinToString(" · "),
                        style = Type.metaProse, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Enters the selected node, the same as tapping it a second time.
                SheetButton("enter") { enter(sel.id) }
            }
        }
    }
}
