/*
 * Toggles a room's archived flag in Settings for the given node, and offers an undo only when that
 * call archived the room, not when it unarchived it.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import space.constellations.mesh.Node
import space.constellations.mesh.Prefs
import space.constellations.mesh.Settings

class ArchiveToggle(
    private val prefsState: State<Prefs>,
    private val undoState: MutableState<Pair<String, () -> Unit>?>,
) : (Node) -> Unit {
    override operator fun invoke(n: Node) {
        // Read before the toggle so the undo decision reflects the state before this call.
        val was = prefsState.value.archivedRooms.contains(n.id)
        Settings.toggleArchivedRoom(n.id)
        if (!was) undoState.value = "archived ${n.name}" to UnarchiveUndo(n)
    }
}
