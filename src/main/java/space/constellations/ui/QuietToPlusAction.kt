/*
 * Takes no arguments and passes QuietToPlusUpdate to Settings.update each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object QuietToPlusAction : () -> Unit {
    override fun invoke() {
        Settings.update(QuietToPlusUpdate)
    }
}
