/*
 * On drag end, fires the reply callback past +56 or the info callback past -56, then launches
 * settleSwipeEnd on the offset.
 */
package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeEndAction(
    private val swipe: Animatable<Float, AnimationVector1D>,
    private val onReplySwipe: () -> Unit,
    private val onInfoSwipe: (() -> Unit)?,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Both checks read the offset at release, before the settle coroutine can change it.
        if (swipe.value > 56f) onReplySwipe()
        if (swipe.value < -56f) onInfoSwipe?.invoke()
        scope.launch { settleSwipeEnd(swipe) }
    }
}
