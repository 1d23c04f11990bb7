/*
 * Horizontal drag handler that adds each drag delta to the running hop offset.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class RoomTopBarHopDragAction(
    private val hopDrag: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dx: Float) {
        // Marks the pointer change consumed so other handlers checking it skip this movement.
        change.consume()
        // Deltas of -30 then -50 leave the offset at -80.
        setRoomTopBarHopDrag(hopDrag, roomTopBarHopDrag(hopDrag) + dx)
    }
}
