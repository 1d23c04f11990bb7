/*
 * Calls the engine's adminResetTrust, then writes a fixed note into the shared text state so the
 * screen can report it.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine

internal class AdminResetTrustAction(
    private val engine: MeshEngine,
    private val noteState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        engine.adminResetTrust()
        noteState.value = "trust reset"
    }
}
