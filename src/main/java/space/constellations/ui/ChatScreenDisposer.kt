/*
 * Clears the engine's chat-on-screen flag when the owning Compose effect is disposed.
 */
package space.constellations.ui

import androidx.compose.runtime.DisposableEffectResult
import space.constellations.mesh.MeshEngine

internal class ChatScreenDisposer(
    private val engine: MeshEngine,
) : DisposableEffectResult {
    override fun dispose() {
        engine.setChatOnScreen(false)
    }
}
