/*
 * Records a tap rhythm into pattern as alternating gap and hold durations in milliseconds, each
 * clamped to 20–800 and capped at 16 entries. lastEdge keeps the time of the latest press or
 * release across taps, so the first press of a pattern adds no gap.
 */
package space.constellations.ui

import android.view.View

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset

internal class PulsePadTapAction(
    private val pattern: SnapshotStateList<Int>,
    private val view: View,
    private val lastEdge: MutableState<Long>,
) {
    suspend operator fun PressGestureScope.invoke(offset: Offset) {
        val now = System.currentTimeMillis()
        // Record the gap since the previous release, once a pattern has started and while it
        // holds fewer than 16 entries
        if (lastEdge.value != 0L && pattern.isNotEmpty() && pattern.size < 16) {
            pattern.add((now - lastEdge.value).toInt().coerceIn(20, 800))
        }
        lastEdge.value = now
        Feedback.tick(view, true)
        // A cancelled press also resumes here, so its hold time is still recorded. A 1200 ms hold
        // is stored as 800.
        tryAwaitRelease()
        val up = System.currentTimeMillis()
        if (pattern.size < 16) {
            pattern.add((up - lastEdge.value).toInt().coerceIn(20, 800))
        }
        lastEdge.value = up
    }
}
