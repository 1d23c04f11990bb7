/*
 * Calls the engine's adminWipeHistory, then sets the shared note text; the note is written only
 * after that call returns.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine

internal class WipeHistoryAction(
    private val engine: MeshEngine,
    private val noteState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        engine.adminWipeHistory()
        noteState.value = "history wiped"
    }
}
