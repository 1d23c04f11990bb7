/*
 * Provides one-line named reads and writes of a single state holder each. Handlers are given the
 * holder and go through these functions, instead of touching `.value` themselves. Each setter
 * assigns the snapshot state, so composables that read it recompose. The last function hands back
 * the holder itself rather than its value.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import space.constellations.mesh.Node
import space.constellations.mesh.Person

// Reads and writes of the sheets' and map's state holders, shared by their handlers.

internal fun newNodeDialogText(s: MutableState<String>): String = s.value
/**
 * Writing `.value` on snapshot state schedules recomposition of every composable that read it;
 * setting an equal value triggers none under the default structural policy.
 */
internal fun setNewNodeDialogText(s: MutableState<String>, v: String) { s.value = v }
internal fun newNodeDialogPersistent(s: MutableState<Boolean>): Boolean = s.value
internal fun setNewNodeDialogPersistent(s: MutableState<Boolean>, v: Boolean) { s.value = v }

internal fun getConstellationSheetName(s: MutableState<String>): String = s.value
internal fun setConstellationSheetName(s: MutableState<String>, v: String) { s.value = v }
internal fun getConstellationSheetTopic(s: MutableState<String>): String = s.value
internal fun setConstellationSheetTopic(s: MutableState<String>, v: String) { s.value = v }
internal fun getConstellationSheetRules(s: MutableState<String>): String = s.value
internal fun setConstellationSheetRules(s: MutableState<String>, v: String) { s.value = v }
internal fun getConstellationSheetWelcome(s: MutableState<String>): String = s.value
internal fun setConstellationSheetWelcome(s: MutableState<String>, v: String) { s.value = v }
internal fun setConstellationSheetConfirmLeave(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun setConstellationSheetConfirmDelete(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Takes null as well as a person, so the same setter both sets and clears the pending choice.
 */
internal fun setManageMembersConfirmTransfer(s: MutableState<Person?>, v: Person?) { s.value = v }

internal fun profileSheetName(s: MutableState<String>): String = s.value
internal fun setProfileSheetName(s: MutableState<String>, v: String) { s.value = v }
internal fun profileSheetStatus(s: MutableState<String>): String = s.value
internal fun setProfileSheetStatus(s: MutableState<String>, v: String) { s.value = v }

internal fun recoveryPhraseRevealed(s: MutableState<Boolean>): Boolean = s.value
internal fun setRecoveryPhraseRevealed(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun restoreIdentityText(s: MutableState<String>): String = s.value
internal fun setRestoreIdentityText(s: MutableState<String>, v: String) { s.value = v }
internal fun setRestoreIdentityDone(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Nullable, so passing null clears a previously shown error.
 */
internal fun setRestoreIdentityError(s: MutableState<String?>, v: String?) { s.value = v }

internal fun savedSheetVersion(s: MutableState<Int>): Int = s.value
internal fun setSavedSheetVersion(s: MutableState<Int>, v: Int) { s.value = v }
internal fun confirmClearValue(s: MutableState<Boolean>): Boolean = s.value
internal fun setConfirmClearValue(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun roomTopBarHopDrag(s: MutableState<Float>): Float = s.value
internal fun setRoomTopBarHopDrag(s: MutableState<Float>, v: Float) { s.value = v }

internal fun galaxyMapSelected(s: MutableState<String?>): String? = s.value
internal fun galaxyMapSetSelected(s: MutableState<String?>, v: String?) { s.value = v }
internal fun galaxyMapSetSnapDone(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun galaxyMapSetLastTouch(s: MutableState<Long>, v: Long) { s.value = v }
/**
 * Takes a read-only State, so callers can read the node list through it but not replace it.
 */
internal fun galaxyMapNodes(s: State<List<Node>>): List<Node> = s.value
/**
 * Returns the holder, not its value, so the caller can both read the velocity and write it back.
 */
internal fun galaxyMapPanVel(s: MutableState<Offset>): MutableState<Offset> = s
