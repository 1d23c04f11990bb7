/*
 * Releases voice audio when its Compose disposable effect leaves composition.
 */
package space.constellations.ui

import androidx.compose.runtime.DisposableEffectResult

class ConstellationsAppDisposeResult(
    private val player: VoicePlayer,
    private val recorder: VoiceRecorder,
  ) : DisposableEffectResult {
    override fun dispose() {
            // Stops playback, then cancels recording.
            player.stop()
            recorder.cancel()
          }
  }
