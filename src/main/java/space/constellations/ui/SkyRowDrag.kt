/*
 * Drag handler that consumes each pointer change and shifts the shared row swipe offset by a
 * damped amount.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SkyRowDrag(
    private val rowScope: CoroutineScope,
    private val rowSwipe: Animatable<Float, AnimationVector1D>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        dx: Float,
    ) {
        change.consume()

        rowScope.launch {
            // The offset moves 0.6 for each unit dragged and is clamped to ±110. For example,
            // starting at 100, a drag of 30 gives 118, which clamps to 110.
            rowSwipe.snapTo((rowSwipe.value + dx * 0.6f).coerceIn(-110f, 110f))
        }
    }
}
