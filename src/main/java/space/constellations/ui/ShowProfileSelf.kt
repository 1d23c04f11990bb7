/*
 * Puts self into the profile overlay, reading state at each call rather than at construction.
 */
package space.constellations.ui

import androidx.compose.runtime.State
import space.constellations.mesh.GraphState

internal class ShowProfileSelf(
    private val ov: Overlays,
    private val state: State<GraphState>,
) : (() -> Unit) {
    override fun invoke() { ov.profilePerson = state.value.self }
}
