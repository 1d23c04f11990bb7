package space.constellations

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/**
 * A sender's signature: three short DTMF tones picked from their id, so a familiar sender can be
 * told by ear. The same id always plays the same tones.
 */
object SignaturePlayer {
    fun play(ctx: Context, id: String) {
        val h = id.hashCode()
        val tones = List(3) { i -> ToneGenerator.TONE_DTMF_0 + ((h ushr (i * 4)) and 0x7fffffff) % 10 }
        val gen = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70) }.getOrNull() ?: return
        val main = Handler(Looper.getMainLooper())
        tones.forEachIndexed { i, tone -> main.postDelayed({ gen.startTone(tone, 90) }, i * 130L) }
        main.postDelayed({ gen.release() }, tones.size * 130L + 100)
    }
}
