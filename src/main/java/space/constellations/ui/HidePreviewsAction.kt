/*
 * Passes the shared HidePreviewsUpdate to Settings.update when invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object HidePreviewsAction : () -> Unit {
    override fun invoke() {
        Settings.update(HidePreviewsUpdate)
    }
}
