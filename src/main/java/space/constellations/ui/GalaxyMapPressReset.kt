package space.constellations.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Press: record the time of the touch and clear the snap flag.
 */
internal suspend fun galaxyMapPressReset(
    scope: PressGestureScope,
    offset: Offset,
    lastTouch: MutableState<Long>,
    snapDone: MutableState<Boolean>,
) {
    // nanoTime is monotonic, so elapsed-time checks against lastTouch are unaffected by wall-clock
    // changes.
    galaxyMapSetLastTouch(lastTouch, System.nanoTime())
    galaxyMapSetSnapDone(snapDone, false)
}
