/*
 * Wraps text in a new Notice and stores it as the toast state, replacing any notice set before; a
 * new object is made on every call.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine

class ToastNotifier(private val toastState: MutableState<MeshEngine.Notice?>) : (String) -> Unit {
    override operator fun invoke(text: String) {
        toastState.value = MeshEngine.Notice(text)
    }
}
