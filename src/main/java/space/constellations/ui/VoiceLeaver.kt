/*
 * Leaves voice through the engine's leaveVoice call, with no tick or sound cue.
 */
package space.constellations.ui

import space.constellations.mesh.MeshEngine
import space.constellations.mesh.leaveVoice

class VoiceLeaver(private val engine: MeshEngine) : () -> Unit {
    override operator fun invoke() {
        engine.leaveVoice()
    }
}
