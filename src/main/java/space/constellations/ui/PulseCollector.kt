/*
 * Mirrors each engine Pulse into a snapshot list as a UiPulse stamped with System.nanoTime. A
 * coroutine launched on scope removes that same entry 1900 ms later, so each pulse stays in the
 * list for about 1.9 seconds.
 */
package space.constellations.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import space.constellations.mesh.MeshEngine

internal class PulseCollector(
    private val uiPulses: SnapshotStateList<UiPulse>,
    private val scope: kotlinx.coroutines.CoroutineScope,
) : kotlinx.coroutines.flow.FlowCollector<MeshEngine.Pulse> {
    override suspend fun emit(value: MeshEngine.Pulse) {
        val up = UiPulse(value.nodeId, value.originId, System.nanoTime())
    uiPulses.add(up)
    scope.launch {
        delay(1900)
        uiPulses.remove(up)
    }
    }
}
