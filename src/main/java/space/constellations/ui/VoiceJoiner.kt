/*
 * Joins voice through the engine when microphone access is already granted; otherwise it only
 * requests the record-audio permission. On the join path it gives a haptic tick and the voice-open
 * sound cue, passing the haptics and sound preferences.
 */
package space.constellations.ui

import android.Manifest
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.joinVoice
import space.constellations.mesh.Prefs

class VoiceJoiner(
    private val micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val engine: MeshEngine,
    private val view: View,
    private val micGrantedState: MutableState<Boolean>,
    private val prefsState: State<Prefs>,
) : () -> Unit {
    override operator fun invoke() {
        if (!micGrantedState.value) {
            // This path does not join voice; this class never sets micGrantedState, so a later
            // invoke is needed once it becomes true.
            micLauncher.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            engine.joinVoice()
            Feedback.tick(view, prefsState.value.haptics)
            Feedback.cue(Feedback.Cue.VOICE_OPEN, prefsState.value.sound)
        }
    }
}
