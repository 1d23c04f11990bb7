/*
 * Takes no arguments and passes LowPowerToggle to Settings.update each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object LowPowerToggleAction : () -> Unit {
    override fun invoke() {
        Settings.update(LowPowerToggle)
    }
}
