/*
 * Tap handler for a room dot that ignores the tap position and reports the captured index to
 * onHopTo.
 */
package space.constellations.ui

import androidx.compose.ui.geometry.Offset

internal class RoomTopBarDotHopAction(
    private val onHopTo: (Int) -> Unit,
    private val index: Int
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onHopTo(index)
    }
}
