/*
 * Takes no arguments and passes SoundToggle to Settings.update each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object SoundToggleAction : () -> Unit {
    override fun invoke() {
        Settings.update(SoundToggle)
    }
}
