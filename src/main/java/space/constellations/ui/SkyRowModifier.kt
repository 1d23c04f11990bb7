/*
 * Ignores its String argument and always returns the empty Modifier.
 */
package space.constellations.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
private fun SkyRowModifier(it: String) = Modifier
