/*
 * Hands QuietFromMinusUpdate to Settings.update to move quietFrom an hour back.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object QuietFromMinusAction : () -> Unit {
    override fun invoke() {
        Settings.update(QuietFromMinusUpdate)
    }
}
