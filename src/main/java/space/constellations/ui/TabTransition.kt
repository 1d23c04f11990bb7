/*
 * Chooses the animated transition for a tab change from the tab being entered and the one being
 * left.
 */
package space.constellations.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

/** Entering or leaving Chat slides the surface horizontally;
 *  every other tab change is a plain fade. */
val TabTransition: AnimatedContentTransitionScope<Tab>.() -> ContentTransform = {
    when {
        // Checked first, so any change into Chat slides in from the right by the full width
        // (offset it) while the old content fades out faster, in 120 ms.
        targetState == Tab.CHAT -> {
            (slideInHorizontally(Motion.settleInt) { it } + fadeIn(tween(180))) togetherWith
                fadeOut(tween(120))
        }
        // Leaving Chat slides it out toward the right by its full width while the new tab fades in
        // over 160 ms.
        initialState == Tab.CHAT -> {
            fadeIn(tween(160)) togetherWith
                (slideOutHorizontally(tween(180)) { it } + fadeOut(tween(160)))
        }
        else -> fadeIn(tween(150)) togetherWith fadeOut(tween(110))
    }
}
