/*
 * Toggles the blocked flag for the id given at construction, each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

class BlockedToggleAction(
    private val id: String
) : () -> Unit {
    override fun invoke() {
        Settings.toggleBlocked(id)
    }
}
