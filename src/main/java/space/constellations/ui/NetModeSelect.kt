/*
 * Wraps the selected index in a NetModeUpdate and passes it to Settings.update.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object NetModeSelect : (Int) -> Unit {
    override fun invoke(it: Int) {
        Settings.update(NetModeUpdate(it))
    }
}
