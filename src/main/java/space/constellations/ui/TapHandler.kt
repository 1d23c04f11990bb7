/*
 * Adapts a click callback into an Offset-taking tap handler and discards the position.
 */
package space.constellations.ui

import androidx.compose.ui.geometry.Offset

internal fun TapHandler(onClick: () -> Unit): (Offset) -> Unit = { onClick() }
