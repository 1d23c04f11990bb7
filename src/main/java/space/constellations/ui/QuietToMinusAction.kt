/*
 * Hands QuietToMinusUpdate to Settings.update to move quietTo an hour back.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object QuietToMinusAction : () -> Unit {
    override fun invoke() {
        Settings.update(QuietToMinusUpdate)
    }
}
