/*
 * Passes ScanlinesToggleUpdate to Settings.update when invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object ScanlinesToggleAction : () -> Unit {
    override fun invoke() {
        Settings.update(ScanlinesToggleUpdate)
    }
}
