/*
 * Forwards each no-argument invoke to Settings.clearNotifOverrides; as an object it holds no
 * state.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object ClearNotifOverridesAction : () -> Unit {
    override fun invoke() {
        Settings.clearNotifOverrides()
    }
}
