/*
 * Adapts a no-argument long-press callback into a handler that takes an Offset and ignores it.
 */
package space.constellations.ui

import androidx.compose.ui.geometry.Offset

internal fun LongPressHandler(onLongPress: () -> Unit): (Offset) -> Unit = { onLongPress() }
