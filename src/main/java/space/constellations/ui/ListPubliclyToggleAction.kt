/*
 * Takes no arguments and passes ListPubliclyToggle to Settings.update each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object ListPubliclyToggleAction : () -> Unit {
    override fun invoke() {
        Settings.update(ListPubliclyToggle)
    }
}
