/*
 * Passes ToggleCompactTransform to Settings.update each time it is invoked, taking no arguments.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object ToggleCompactAction : () -> Unit {
    override fun invoke() {
        Settings.update(ToggleCompactTransform)
    }
}
