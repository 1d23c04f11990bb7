/*
 * Flips a room's pinned state in Settings by node id, then gives tick feedback with the haptics
 * preference.
 */
package space.constellations.ui

import android.view.View
import androidx.compose.runtime.State
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs
import space.constellations.mesh.Settings

class PinToggle(
    private val view: View,
    private val prefsState: State<Prefs>,
) : (Node) -> Unit {
    override operator fun invoke(it: Node) {
        Settings.togglePinnedRoom(it.id)
        // The preference is read at call time, so later prefs changes apply.
        Feedback.tick(view, prefsState.value.haptics)
    }
}
