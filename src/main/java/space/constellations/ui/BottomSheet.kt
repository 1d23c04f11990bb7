/*
 * Lays out a full-screen scrim with a bottom-anchored sheet that holds a drag handle and a
 * scrolling content column, and every way out goes through the one onDismiss callback. The
 * handle's gesture code is given dragY and the coroutine scope, and the sheet's offset reads
 * dragY, so the sheet moves with the drag.
 */
package space.constellations.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * A modal sheet from the bottom: a scrim that dismisses on tap or back, and a handle that
 * dismisses when dragged down far enough ([BottomSheetPointerInput]).
 */
@Composable
fun BottomSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val scope = rememberCoroutineScope()
    // Vertical drag distance in pixels, starting at 0 so the sheet opens in place.
    val dragY = remember { Animatable(0f) }
    BackHandler(onBack = onDismiss)
    Box(
        Modifier.fillMaxSize().background(Scrim)
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Height is capped at 720dp. The offset comes before clip and background, so the whole
        // drawn sheet moves with dragY, and the navigation bar and keyboard insets are padded
        // inside the background.
        Column(
            Modifier.fillMaxWidth().heightIn(max = 720.dp)
                .offset { IntOffset(0, dragY.value.roundToInt()) }
                .clip(RoundedCornerShape(topStart = Radii.md, topEnd = Radii.md))
                .background(bg1)
                // taps inside the sheet don't reach the scrim
                .clickable(remember { MutableInteractionSource() }, indication = null) {}
                .navigationBarsPadding().imePadding(),
        ) {
            // This 24dp strip is the only drag target, so scrolling the content below never moves
            // the sheet; the Unit key starts the gesture block once and keeps it across
            // recompositions.
            Box(
                Modifier.fillMaxWidth().height(24.dp)
                    .pointerInput(Unit) { BottomSheetPointerInput(dragY, onDismiss, scope).run(this) },
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(40.dp, 4.dp).clip(RoundedCornerShape(Radii.pill)).background(borderStrong))
            }
            // Content scrolls within the capped height, with no top padding because the handle
            // strip already spaces it.
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(start = Space.lg, end = Space.lg, bottom = Space.lg),
                content = content,
            )
        }
    }
}
