package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.toggleLocalMute
import space.constellations.mesh.Person

/**
 * Voice HUD speaker-menu action that toggles local mute for the person's
 * device. Same shape as [VoiceHudDisconnectAction]. Closes the speaker
 * menu afterwards.
 */
@Suppress("FunctionNaming")
internal class VoiceHudLocalMuteAction(
    private val engine: MeshEngine,
    private val person: Person,
    private val speakerMenu: MutableState<Person?>,
) : () -> Unit {
    override fun invoke() = toggleLocalMute()

    private fun toggleLocalMute() {
        engine.toggleLocalMute(person.deviceId)
        // Clearing the delegate closes the speaker menu; a non-null value is the person whose menu
        // is open.
        speakerMenu.value = null
    }
}
