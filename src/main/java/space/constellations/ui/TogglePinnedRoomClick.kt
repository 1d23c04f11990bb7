/*
 * Returns a click callback that toggles the pinned-room entry in Settings for the given node's id.
 */
package space.constellations.ui

import space.constellations.mesh.Node
import space.constellations.mesh.Settings

internal fun TogglePinnedRoomClick(node: Node): () -> Unit = { Settings.togglePinnedRoom(node.id) }
