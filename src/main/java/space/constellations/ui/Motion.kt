package space.constellations.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.IntOffset

/**
 * Motion tokens. One curve and one set of durations are used across all of the UI.
 */
object Motion {
    // Duration, ms.
    const val fast = 140
    /**
     * Sits between [fast] and [slow] (140 < 220 < 340 ms); 220 ms is about 13 frames at 60 Hz.
     */
    const val normal = 220
    /**
     * Alias of [normal]; retuning [normal] moves both names together.
     */
    const val base = normal
    const val slow = 340
    /** Background drift period, ms. */
    const val driftMs = 1100

    /** Single enter/exit curve. */
    val standard: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    /** For larger panels. Same curve as [standard] for now. */
    val emphasized: Easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)

    /** Softer settling spring. */
    val settle: SpringSpec<Float> = spring(dampingRatio = 0.68f, stiffness = 420f)

    /** Firmer spring than [settle]. */
    val snappy: SpringSpec<Float> = spring(dampingRatio = 0.75f, stiffness = 900f)
    /** Spring for integer offset animations. */
    val settleInt: SpringSpec<IntOffset> = spring(dampingRatio = 0.80f, stiffness = 420f)
}
