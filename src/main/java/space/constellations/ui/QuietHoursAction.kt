/*
 * Sends a QuietHoursUpdate built from the on flag to Settings.update.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

class QuietHoursAction(
    private val on: Boolean
) : () -> Unit {
    override fun invoke() {
        Settings.update(
            QuietHoursUpdate(on)
        )
    }
}
