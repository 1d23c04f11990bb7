/*
 * Tap handler that ignores the tap position and passes the captured name to onDotName.
 */
package space.constellations.ui

import androidx.compose.ui.geometry.Offset

internal class RoomTopBarDotNameAction(
    private val onDotName: (String) -> Unit,
    private val name: String
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onDotName(name)
    }
}
