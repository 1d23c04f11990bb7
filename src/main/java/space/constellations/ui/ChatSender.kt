/*
 * Passes the chat text, the optional second string and the drop flag unchanged to the engine's
 * sendChat.
 */
package space.constellations.ui

import space.constellations.mesh.MeshEngine

class ChatSender(private val engine: MeshEngine) : (String, String?, Boolean) -> Unit {
    override operator fun invoke(t: String, r: String?, drop: Boolean) {
        engine.sendChat(t, r, drop)
    }
}
