/*
 * Resets the hop drag offset to zero, dropping any distance gathered so far.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class RoomTopBarHopDragCancelAction(
    private val hopDrag: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        setRoomTopBarHopDrag(hopDrag, 0f)
    }
}
