/*
 * Passes ToggleSkyFollowsTransform to Settings.update each time it is invoked, taking no
 * arguments.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object ToggleSkyFollowsAction : () -> Unit {
    override fun invoke() {
        Settings.update(ToggleSkyFollowsTransform)
    }
}
