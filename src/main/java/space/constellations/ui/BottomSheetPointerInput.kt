/*
 * Turns vertical drags into an offset in dragY that never drops below zero, so content can only be
 * pulled downward. Releasing past 120 calls onDismiss, while a shorter release or a cancelled drag
 * animates the offset back to 0 over 160 ms on scope.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import kotlinx.coroutines.launch

internal class BottomSheetPointerInput(
    private val dragY: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {
    suspend fun run(pointerInputScope: androidx.compose.ui.input.pointer.PointerInputScope) {
        pointerInputScope.detectVerticalDragGestures(
    onDragEnd = {
        // Dragged far enough down: dismiss, otherwise spring back to the top.
        if (dragY.value > 120f) {
            onDismiss()
        } else {
            scope.launch { dragY.animateTo(0f, tween(160)) }
        }
    },
    onDragCancel = {
        scope.launch { dragY.animateTo(0f, tween(160)) }
    },
    onVerticalDrag = { change, dragAmount ->
        change.consume()
        scope.launch {
            // Adds the drag delta and clamps at zero, so at 100 with a delta of -150 the offset
            // becomes 0, not -50.
            dragY.snapTo((dragY.value + dragAmount).coerceAtLeast(0f))
        }
    },
        )
    }
}
