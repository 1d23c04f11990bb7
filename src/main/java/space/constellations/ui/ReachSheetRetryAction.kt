/*
 * Retry button handler that asks the mesh engine to retry everything it has queued.
 */
package space.constellations.ui

import space.constellations.mesh.MeshEngine

internal class ReachSheetRetryAction(
    private val engine: MeshEngine
) : () -> Unit {
    override fun invoke() {
        engine.retryAllQueued()
    }
}
