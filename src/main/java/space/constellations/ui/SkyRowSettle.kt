/*
 * Release handler that animates the shared row swipe offset back to zero with the settle motion
 * spec, launched in the row's coroutine scope.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SkyRowSettle(
    private val rowScope: CoroutineScope,
    private val rowSwipe: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        rowScope.launch { rowSwipe.animateTo(0f, Motion.settle) }
    }
}
