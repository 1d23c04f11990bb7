package space.constellations.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Outer modifier for Sky; always the bare [Modifier]. */
internal object SkyScreenModifier {
    /**
     * The String argument is ignored, so every caller gets identical styling.
     */
    @Composable
    operator fun invoke(it: String): Modifier = Modifier
}
