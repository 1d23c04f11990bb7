package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine

internal class ConfirmClearMediaAction(
    private val engine: MeshEngine,
    private val confirmClear: MutableState<Boolean>
) : () -> Unit {
    // First tap arms the confirmation, the second one actually clears the media.
    override fun invoke() {
        if (confirmClearValue(confirmClear)) {
            engine.clearMedia()
            // Disarm after clearing, so the next clear needs two taps again.
            setConfirmClearValue(confirmClear, false)
        } else {
            // The first tap only arms; no media is cleared yet.
            setConfirmClearValue(confirmClear, true)
        }
    }
}
