/*
 * Detaches the engine's haptic callback by setting onHaptic to null when the Compose effect is
 * disposed.
 */
package space.constellations.ui

import androidx.compose.runtime.DisposableEffectResult
import space.constellations.mesh.MeshEngine

internal class HapticDisposer(
    private val engine: MeshEngine,
) : DisposableEffectResult {
    override fun dispose() {
        engine.onHaptic = null
    }
}
