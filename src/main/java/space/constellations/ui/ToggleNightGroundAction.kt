/*
 * Passes ToggleNightGroundTransform to Settings.update each time it is invoked, taking no
 * arguments.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object ToggleNightGroundAction : () -> Unit {
    override fun invoke() {
        Settings.update(ToggleNightGroundTransform)
    }
}
