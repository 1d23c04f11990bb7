package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.disconnectFromVoice
import space.constellations.mesh.Person

/**
 * Voice HUD speaker-menu action that disconnects the person's device from
 * voice on the given node, if one is known. Closes the speaker menu
 * afterwards.
 */
@Suppress("FunctionNaming")
internal class VoiceHudDisconnectAction(
    private val nodeId: String?,
    private val engine: MeshEngine,
    private val person: Person,
    private val speakerMenu: MutableState<Person?>,
) : () -> Unit {
    override fun invoke() = disconnect()

    private fun disconnect() {
        // A null node means no voice node is known, so the disconnect is skipped but the menu
        // still closes.
        nodeId?.let { engine.disconnectFromVoice(it, person.deviceId) }
        speakerMenu.value = null
    }
}
