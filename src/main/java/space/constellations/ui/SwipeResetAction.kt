/*
 * Animates the swipe offset back to zero over 160 ms in a launched coroutine, so invoke returns
 * without waiting.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeResetAction(
    private val scope: CoroutineScope,
    private val swipe: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { swipe.animateTo(0f, tween(160)) }
    }
}
