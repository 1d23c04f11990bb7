/*
 * Calls the engine's adminClearOutbox, then sets the shared note text; the note is written only
 * after that call returns.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine

internal class ClearOutboxAction(
    private val engine: MeshEngine,
    private val noteState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        engine.adminClearOutbox()
        noteState.value = "outbox cleared"
    }
}
