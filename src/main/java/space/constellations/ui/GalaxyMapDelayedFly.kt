package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** After 420 ms, if the node is still selected, fly to it at a zoom of at least 1.3. */
internal suspend fun galaxyMapDelayedFly(
    id: String,
    w: Offset,
    zoomA: Animatable<Float, AnimationVector1D>,
    selected: MutableState<String?>,
    scope: CoroutineScope,
    panA: Animatable<Offset, AnimationVector2D>,
) {
    delay(420)
    // The selection can change during the delay, so this only flies if the node is still selected.
    // maxOf never zooms out from a deeper zoom.
    if (galaxyMapSelected(selected) == id)
        flyTo(scope, panA, zoomA, w, maxOf(zoomA.value, 1.3f), 900)
}
