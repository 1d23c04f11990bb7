/*
 * Hands QuietFromPlusUpdate to Settings.update to move quietFrom an hour forward.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object QuietFromPlusAction : () -> Unit {
    override fun invoke() {
        Settings.update(QuietFromPlusUpdate)
    }
}
