package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class RoomTopBarHopDragEndAction(
    private val onHopRoom: (Int) -> Unit,
    private val hopDrag: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        // a swipe left past the threshold hops forward, right hops back
        if (roomTopBarHopDrag(hopDrag) < -72f) onHopRoom(1)
        else if (roomTopBarHopDrag(hopDrag) > 72f) onHopRoom(-1)
        // Reset after every release, hop or not, so the next drag starts at zero; exactly ±72
        // never hops.
        setRoomTopBarHopDrag(hopDrag, 0f)
    }
}
