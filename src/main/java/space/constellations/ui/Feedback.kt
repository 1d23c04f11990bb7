package space.constellations.ui

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.HapticFeedbackConstants
import android.view.View

/** Touch and sound feedback; each call is a no-op when its preference is off. */
object Feedback {
    /** Short sounds for moments worth hearing. */
    enum class Cue(val tone: Int, val ms: Int) {
        JOIN(ToneGenerator.TONE_PROP_ACK, 120),
        VOICE_OPEN(ToneGenerator.TONE_PROP_BEEP2, 160),
    }

    /** A light tick: a selection or a switch. */
    fun tick(view: View, on: Boolean) { if (on) view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) }

    /** A heavier bump: something failed or was refused. */
    fun thud(view: View, on: Boolean) { if (on) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }

    fun cue(c: Cue, on: Boolean) {
        if (!on) return
        val gen = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 40) }.getOrNull() ?: return
        gen.startTone(c.tone, c.ms)
        Handler(Looper.getMainLooper()).postDelayed({ gen.release() }, c.ms + 100L)
    }

    /** Plays a haptic note: alternating on and off durations in ms, starting with on. */
    fun playPattern(ctx: Context, pattern: List<Int>) {
        if (pattern.isEmpty()) return
        val v = ctx.getSystemService(Vibrator::class.java) ?: return
        v.vibrate(VibrationEffect.createWaveform(longArrayOf(0L) + pattern.map { it.toLong() }, -1))
    }
}
