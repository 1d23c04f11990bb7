/*
 * Takes no arguments and passes SpeakerDefaultToggle to Settings.update each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object SpeakerDefaultToggleAction : () -> Unit {
    override fun invoke() {
        Settings.update(SpeakerDefaultToggle)
    }
}
