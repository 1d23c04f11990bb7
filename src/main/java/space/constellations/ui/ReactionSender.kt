/*
 * Passes its two strings, id then e, unchanged to the engine's react call.
 */
package space.constellations.ui

import space.constellations.mesh.MeshEngine

class ReactionSender(private val engine: MeshEngine) : (String, String) -> Unit {
    override operator fun invoke(id: String, e: String) {
        engine.react(id, e)
    }
}
