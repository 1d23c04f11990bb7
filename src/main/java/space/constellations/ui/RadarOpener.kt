/*
 * Opens the radar overlay by setting showRadar, then gives tick feedback using the haptics
 * preference read at the moment of the call.
 */
package space.constellations.ui

import android.view.View
import androidx.compose.runtime.State
import space.constellations.mesh.Prefs

class RadarOpener(
    private val ov: Overlays,
    private val view: View,
    private val prefsState: State<Prefs>,
) : () -> Unit {
    override operator fun invoke() {
        ov.showRadar = true
        Feedback.tick(view, prefsState.value.haptics)
    }
}
