package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A swipe past the threshold pins (right) or archives (left); the row then settles back to rest.
internal fun RowSwipeRelease(
    rowSwipe: Animatable<Float, AnimationVector1D>,
    onSwipePin: () -> Unit,
    onSwipeArchive: () -> Unit,
    rowScope: CoroutineScope,
): () -> Unit = {
    if (rowSwipe.value > 64f) onSwipePin()
    if (rowSwipe.value < -64f) onSwipeArchive()
    rowScope.launch { rowSwipe.animateTo(0f, Motion.settle) }
}
