/*
 * Toggles the node's archived flag in Settings again, reversing an archive made by ArchiveToggle.
 */
package space.constellations.ui

import space.constellations.mesh.Node
import space.constellations.mesh.Settings

class UnarchiveUndo(private val node: Node) : () -> Unit {
    override operator fun invoke() {
        Settings.toggleArchivedRoom(node.id)
    }
}
