/*
 * Passes SecureScreenUpdate to Settings.update when invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object SecureScreenAction : () -> Unit {
    override fun invoke() {
        Settings.update(SecureScreenUpdate)
    }
}
