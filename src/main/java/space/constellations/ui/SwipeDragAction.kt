/*
 * Moves the swipe offset by 60% of each horizontal drag delta, clamped to -96..96 when an info
 * swipe exists, else 0..96.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeDragAction(
    private val onInfoSwipe: (() -> Unit)?,
    private val scope: CoroutineScope,
    private val swipe: Animatable<Float, AnimationVector1D>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dx: Float) {
        // Consuming the change keeps other pointer handlers from acting on this drag.
        change.consume()
        val minX = if (onInfoSwipe != null) -96f else 0f
        scope.launch {
            // Example: at 90 with dx 20, 90 + 12 = 102 clamps to 96.
            swipe.snapTo((swipe.value + dx * 0.6f).coerceIn(minX, 96f))
        }
    }
}
