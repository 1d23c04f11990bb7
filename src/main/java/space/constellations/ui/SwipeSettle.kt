package space.constellations.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Springs a swiped row back to rest. */
internal suspend fun settleSwipeEnd(anim: Animatable<Float, AnimationVector1D>) { anim.animateTo(0f, Motion.settle) }
