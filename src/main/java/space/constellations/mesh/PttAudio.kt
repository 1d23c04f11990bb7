package space.constellations.mesh

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.ranges.coerceIn

/**
 * Push-to-talk group voice engine: mic capture + group-call playout.
 *
 *  • IMA-ADPCM frames; the uplink runs at 16 kHz or, downsampled, at
 *    8 kHz ([outRate]); 8 kHz frames are upsampled again on receive.
 *  • CAPTURE effects: platform acoustic echo cancellation, noise
 *    suppression and AGC on the mic session, plus a high-pass filter, a
 *    soft noise gate that closes on silence, and an adaptive
 *    residual-echo gate while playout runs on the loudspeaker.
 *  • PLAYOUT: per-speaker buffers with an ADAPTIVE prebuffer (deepens on
 *    underrun, shrinks back after clean spells) and loss concealment via
 *    attenuated repeat of the last frame (short gaps stay smooth).
 *  • Comms AudioMode held only while capture or playout runs.
 *
 * All callbacks (onFrame/onError) arrive OFF the main thread.
 */
class PttAudio(private val ctx: Context) {

    companion object {
        private const val RATE = Protocol.PCM_RATE
        private val CH_IN = AudioFormat.CHANNEL_IN_MONO
        private val CH_OUT = AudioFormat.CHANNEL_OUT_MONO
        private const val ENC = AudioFormat.ENCODING_PCM_16BIT
        private const val FRAME = Protocol.PCM_FRAME   // 20 ms @ 16 kHz
        private const val PREBUFFER = 4 // initial adaptive depth (~80 ms)
    }

    private val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** Called (off the main thread) with each ADPCM voice frame. */
    var onFrame: ((ByteArray) -> Unit)? = null

    /** Live uplink rate (16000 or 8000), applied per frame. */
    @Volatile var outRate: Int = RATE

    /** Last capture/playout init failure — surfaced to the UI so a dead
     *  mic is diagnosable instead of a silent stream. */
    @Volatile var lastError: String? = null
    var onError: ((String) -> Unit)? = null
    /**
     * onError runs on whichever worker thread hit the failure.
     */
    private fun fail(msg: String) { lastError = msg; onError?.invoke(msg) }

    @Volatile private var capturing = false

    val isCapturing: Boolean get() = capturing

    /** Observability counters: mic frames captured, and incoming frames
     *  handed to [feed]. */
    val framesCaptured = AtomicInteger()
    val framesFed = AtomicInteger()

    private var capThread: Thread? = null
    @Volatile private var capGen = 0
    private var playThread: Thread? = null
    @Volatile private var playGen = 0
    @Volatile private var playing = false
    val isPlaying: Boolean get() = playing
    /** RMS of the most recently MIXED far-end (playout) frame — the
     *  adaptive echo gate's reference for "what are we just playing". */
    @Volatile private var playoutRms = 0.0

    /** Per-speaker reorder buffer: seq → decoded PCM, next seq to emit,
     *  and the adaptive prebuffer target (frames). */
    private class SpeakerBuf {
        val q = ConcurrentSkipListMap<Int, ShortArray>()
        @Volatile var next = -1      // -1 = prebuffering
        var target = PREBUFFER
        @Volatile var lastFed = 0L
        var clean = 0                // clean playout frames since an underrun
        var last: ShortArray? = null // most recent PCM, loss-concealment src
        var plc = 0                  // consecutive concealment frames
    }
    private val speakers = ConcurrentHashMap<Long, SpeakerBuf>()

    /** Share of playout frames that had to be concealed, 0..1, measured
     *  over roughly one-second windows. */
    @Volatile var lossHint: Float = 0f
    /**
     * played and concealed are touched only by the playout thread.
     */
    private var played = 0
    private var concealed = 0

    /** Loudspeaker if true, else earpiece. While on, the adaptive
     *  residual-echo gate ducks the mic during loud far-end playout. */
    @Volatile var speakerOn: Boolean = true
    @Volatile private var micGate: Float = 1f   // smoothed mic gate (×playout)

    /** Speaking-indicator source: smoothed 0..1 voice level per speaker
     *  key. Updated as each frame plays out; decays toward 0 while a
     *  speaker has nothing to play. */
    private val levels = ConcurrentHashMap<Long, Float>()
    fun levelOf(key: Long): Float = levels[key] ?: 0f

    private var aec: AcousticEchoCanceler? = null
    private var ns: NoiseSuppressor? = null
    private var agc: AutomaticGainControl? = null

    /** Attach echo cancellation / noise suppression / AGC to the mic
     *  session. Availability varies by device; enable whichever exist. */
    private fun attachEffects(sessionId: Int) {
        // Each effect has its own runCatching, so one failing create does not stop the others.
        // create may return null.
        runCatching { if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(sessionId)?.apply { enabled = true } }
        runCatching { if (NoiseSuppressor.isAvailable()) ns = NoiseSuppressor.create(sessionId)?.apply { enabled = true } }
        runCatching { if (AutomaticGainControl.isAvailable()) agc = AutomaticGainControl.create(sessionId)?.apply { enabled = true } }
    }
    private fun releaseEffects() {
        runCatching { aec?.release() }; aec = null
        runCatching { ns?.release() }; ns = null
        runCatching { agc?.release() }; agc = null
    }

    /** RMS of the first [n] PCM samples. Shared by the mic noise gate,
     *  the echo gate, and the playout level meter. */
    private fun rms(b: ShortArray, n: Int): Double {
        var acc = 0.0
        for (i in 0 until n) acc += b[i].toDouble() * b[i].toDouble()
        // n must be positive; n = 0 gives NaN. Every caller here passes at least one sample.
        return Math.sqrt(acc / n)
    }

    /** Start mic capture; emits one ADPCM frame per 320 samples via [onFrame]. */
    fun startCapture() {
        if (capturing) return
        capturing = true
        // A thread from an earlier press, still in its read, sees the newer generation and ends.
        val gen = ++capGen
        enterComms()
        capThread = Thread {
            val min = AudioRecord.getMinBufferSize(RATE, CH_IN, ENC)
            // VOICE_COMMUNICATION source, 16 kHz mono 16-bit. If the device
            // refuses the mic (denied permission / busy), fail LOUDLY
            // instead of starting a silent capture.
            val rec = try {
                // 320 samples × 2 bytes × 4 = 2560 bytes, a floor of four frames (80 ms).
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, CH_IN, ENC, maxOf(min, FRAME * 2 * 4))
            } catch (t: Throwable) {
                fail(if (t is SecurityException) "microphone permission not granted"
                     else "microphone unavailable: ${t.javaClass.simpleName}")
                // capturing is cleared before exitCommsIfIdle so comms mode can be left if playout
                // is idle.
                capturing = false; exitCommsIfIdle(); return@Thread
            }
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                fail("microphone busy or unavailable")
                rec.release()
                capturing = false; exitCommsIfIdle(); return@Thread
            }
            // The error is cleared only once a recorder has initialized.
            lastError = null
            // Effects bind to the recorder's audio session.
            attachEffects(rec.audioSessionId)
            runCatching { rec.startRecording() }.onFailure {
                fail("microphone busy or unavailable")
                releaseEffects(); rec.release()
                capturing = false; exitCommsIfIdle(); return@Thread
            }
            val buf = ShortArray(FRAME)
            // Single-pole high-pass @ ~120 Hz to peel low handling rumble
            // that would, through the agc, otherwise read as voice.
            var prevX = 0f; var prevY = 0f; val a = 0.95f
            // Soft noise gate: smoothed gain toward a floor on quiet frames,
            // gated on post-HPF RMS so rumble can't hold the gate open.
            val gFloor = 0.35f; val attackA = 0.25f; val gOpen = 260f
            var gate = 1f
            while (capturing && gen == capGen) {
                // Fill a FULL frame: AudioRecord returns short reads; only
                // whole frames are processed and sent.
                var got = 0
                // A non-positive read ends the fill. A partial frame is discarded rather than
                // carried into the next one, and capturing is rechecked.
                while (got < FRAME) { val n = rec.read(buf, got, FRAME - got); if (n <= 0) break; got += n }
                if (got == FRAME) {
                    // High-pass: y = a*(y0_prev + x - x_prev)
                    for (i in 0 until FRAME) {
                        val x = buf[i].toFloat()
                        // With a = 0.95 at 16 kHz the cutoff is about (1 - a) × 16000 / 2π ≈ 127
                        // Hz. prevY can exceed the 16-bit range, hence the clamp below.
                        prevY = a * (prevY + x - prevX); prevX = x
                        buf[i] = prevY.toInt().coerceIn(-32768, 32767).toShort()
                    }
                    // Noise gate: fade the frame toward silence when it's
                    // below the open threshold.
                    val target = if (rms(buf, FRAME) < gOpen) gFloor else 1f
                    // Each frame moves the gate 25% of the way to its target. Reopening from 0.35
                    // takes about 11 frames (~220 ms) to pass 0.97, since 0.65 × 0.75^11 ≈ 0.028.
                    gate += (target - gate) * attackA
                    // Near-open gains skip the multiply, whose truncation would otherwise nudge
                    // every sample toward zero.
                    if (gate < 0.97f) {
                        for (i in 0 until FRAME) buf[i] = (buf[i] * gate).toInt().toShort()
                    }
                    // Adaptive residual-echo gate: on the loudspeaker, duck
                    // our mic while the far end is audibly playing (far > 900)
                    // and the mic isn't clearly louder than that playout.
                    if (speakerOn && playing) {
                        val m = rms(buf, FRAME)
                        val far = playoutRms
                        // micGate also moves 35% per frame, toward 0.12 or 1. Example: with far =
                        // 1000, a mic RMS of 1500 is ducked, but 1700 (over 1.6 × far) lets the
                        // near talker through. m is measured after the noise gate.
                        micGate += ((if (far > 900.0 && m < 1.6 * far) 0.12f else 1f) - micGate) * 0.35f
                        if (micGate < 0.98f)
                            for (i in 0 until FRAME) buf[i] = (buf[i] * micGate).toInt().toShort()
                    }
                    framesCaptured.incrementAndGet()
                    // outRate is read per frame, so a rate change applies from the next frame. At
                    // 8000 each frame carries 160 samples.
                    if (outRate == 8000) {
                        // 2:1 downsample to 8 kHz.
                        val half = downsample2(buf, FRAME)
                        onFrame?.invoke(ImaAdpcm.encode(half, half.size))
                    } else {
                        onFrame?.invoke(ImaAdpcm.encode(buf, FRAME))
                    }
                }
            }
            runCatching { rec.stop() }
            releaseEffects()
            rec.release()
            exitCommsIfIdle()
        }.apply { isDaemon = true; start() }
    }

    /**
     * This returns at once. The capture thread finishes its current read, then stops the recorder,
     * releases effects and leaves comms mode itself.
     */
    fun stopCapture() { capturing = false; capThread = null }

    /** Start the shared playout thread: drains contiguous frames from all
     *  speakers, sums with clamp, and writes one stream. Call [feed] for
     *  incoming audio. */
    fun startPlayout() {
        if (playing) return
        playing = true
        // as for capture: an earlier playout thread, still in its write, ends
        val gen = ++playGen
        enterComms()
        // Buffers left from an earlier playout session are cleared so they are not played.
        speakers.clear()
        playThread = Thread {
            // The track buffer is at least 320 × 2 × 8 = 5120 bytes (160 ms).
            val min = AudioTrack.getMinBufferSize(RATE, CH_OUT, ENC)
            val track = runCatching {
                AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder().setSampleRate(RATE)
                            .setEncoding(ENC).setChannelMask(CH_OUT).build()
                    )
                    .setBufferSizeInBytes(maxOf(min, FRAME * 2 * 8))
                    .setTransferMode(AudioTrack.MODE_STREAM).build()
            }.getOrElse {
                fail("speaker unavailable: ${it.javaClass.simpleName}")
                playing = false; exitCommsIfIdle(); return@Thread
            }
            runCatching { track.play() }
            val mix = ShortArray(FRAME)
            var drains = 0
            while (playing && gen == playGen) {
                mix.fill(0)
                // ConcurrentHashMap iteration tolerates feed and dropSpeaker changing the map
                // meanwhile. A speaker added mid-pass may be skipped until the next pass.
                for ((spKey, sp) in speakers) {
                    if (sp.next < 0) {
                        // A speaker starts only once its queue holds target frames, then plays
                        // from the lowest seq held.
                        if (sp.q.size < sp.target) continue   // prebuffering
                        sp.next = sp.q.firstKey()
                    }
                    var pcm = sp.q.remove(sp.next)
                    if (pcm == null) {
                        val last = sp.last
                        // plc 0, 1 and 2 give gains 0.7, 0.5 and 0.3. A fourth consecutive miss
                        // leaves pcm null, so this speaker goes silent and its level fades.
                        if (last != null && sp.plc < 3) {
                            // Loss concealment: repeat the last frame at
                            // decaying gain (0.7/0.5/0.3) — short gaps stay
                            // smooth instead of going dead.
                            pcm = ShortArray(minOf(FRAME, last.size)) { i ->
                                (last[i] * (0.7f - sp.plc * 0.2f)).toInt().toShort()
                            }
                            sp.plc++
                            sp.clean = 0
                            concealed++
                            if (sp.target < 10) sp.target++   // deepen a bit
                        } else if (sp.q.size > sp.target * 3) {
                            // Long genuine gap: skip ahead to the oldest
                            // queued frame instead of stalling the turn.
                            sp.next = sp.q.firstKey()
                        }
                    } else {
                        sp.last = pcm; sp.plc = 0
                        played++; sp.clean++
                        // Adapt back DOWN: every ~10 s clean, shed a frame
                        // of buffer.
                        if (sp.clean > 500 && sp.target > PREBUFFER) { sp.target--; sp.clean = 0 }
                    }
                    // Concealed frames advance next as well, so a late original for that seq is
                    // later dropped as stale. After a skip-ahead pcm is still null and next stays
                    // put, so the jumped-to frame plays on the following pass.
                    if (pcm != null) {
                        sp.next++
                        val n = minOf(FRAME, pcm.size)
                        // This sender's smoothed level drives the speaking UI.
                        val lvl = (rms(pcm, n) / 5000.0).coerceIn(0.0, 1.0).toFloat()
                        val prev = levels[spKey] ?: 0f
                        levels[spKey] = if (lvl > prev) lvl else prev + (lvl - prev) * 0.25f
                        for (i in 0 until n) {
                            // Short plus Short yields an Int, so the sum cannot wrap. The clamp
                            // saturates loud overlaps instead.
                            val s = mix[i] + pcm[i]
                            mix[i] = s.coerceIn(-32768, 32767).toShort()
                        }
                    } else {
                        // With nothing played, the level decays by 0.7 per pass and never reaches
                        // exactly 0.
                        levels[spKey] = (levels[spKey] ?: 0f) * 0.7f   // quiet / lost → fade
                    }
                }
                // Measure the mixed playout level for the adaptive mic gate.
                playoutRms = rms(mix, FRAME)
                // A stream-mode write blocks until the track takes the frame, which paces this
                // loop at about one 320-sample frame per 20 ms. The 50-pass tick below relies on
                // that.
                track.write(mix, 0, FRAME)
                if (++drains % 50 == 0) {   // ~1 s: GC empty speakers
                    val now = System.currentTimeMillis()
                    // A speaker is dropped only when its queue is empty and it has not been fed
                    // for 2.5 s.
                    speakers.entries.removeIf { it.value.q.isEmpty() && now - it.value.lastFed > 2500 }
                    // Fold concealed vs. played frames since the last tick
                    // into the loss statistic.
                    val tot = played + concealed
                    // With 10 or fewer frames in a window the previous lossHint is kept, but the
                    // counters reset every tick.
                    if (tot > 10) lossHint = concealed.toFloat() / tot
                    played = 0; concealed = 0
                }
            }
            runCatching { track.stop() }
            track.release()
            exitCommsIfIdle()
        }.apply { isDaemon = true; start() }
    }

    fun stopPlayout() {
        playing = false; playThread = null
        speakers.clear(); levels.clear(); playoutRms = 0.0; micGate = 1f
    }

    /** A speaker left the call: drop its reorder buffer now instead of
     *  waiting for the 2.5 s GC sweep. */
    fun dropSpeaker(key: Long) { speakers.remove(key); levels.remove(key) }

    /** Queue an incoming ADPCM frame at transport rate [srcRate]. An 8 kHz
     *  frame is linearly upsampled 2× here so the shared playout writer
     *  always runs at 16 kHz. Thread-safe. */
    fun feed(speakerKey: Long, seq: Int, adpcm: ByteArray, srcRate: Int = RATE) {
        framesFed.incrementAndGet()
        // Frames are counted even when playout is off and they are dropped.
        if (!playing) return
        var pcm = ImaAdpcm.decode(adpcm)
        if (pcm.isEmpty()) return
        // The srcRate > 0 check avoids division by zero. For 8000 the integer ratio is 2; rates
        // whose ratio is not 2 are queued as decoded.
        if (srcRate != RATE && srcRate > 0 && RATE / srcRate == 2) {
            // Linear 2× upsample: s[2i]=x[i], s[2i+1]=(x[i]+x[i+1])/2.
            val up = ShortArray(pcm.size * 2)
            for (i in pcm.indices) {
                val a = pcm[i].toInt()
                // The final sample has no successor, so its midpoint repeats it. 160 samples
                // become 320.
                val b = if (i + 1 < pcm.size) pcm[i + 1].toInt() else a
                up[i * 2] = a.toShort(); up[i * 2 + 1] = ((a + b) / 2).toShort()
            }
            pcm = up
        }
        val sp = speakers.getOrPut(speakerKey) { SpeakerBuf() }
        // A seq that playout has already passed (played or concealed) is stale and dropped.
        if (sp.next >= 0 && seq < sp.next) return
        // A repeated seq replaces the earlier frame.
        sp.q[seq] = pcm
        sp.lastFed = System.currentTimeMillis()
        // Cap the reorder window so a stalled speaker can't grow the map
        // unbounded (≈ 1 s of frames); drop the oldest.
        while (sp.q.size > 48) sp.q.pollFirstEntry()
    }

    /** 2:1 averaging downsample 16 kHz → 8 kHz (voice path). */
    private fun downsample2(src: ShortArray, n: Int): ShortArray {
        val out = ShortArray(n / 2)
        var i = 0
        // Pairs are summed as Int before halving, so no overflow. An odd n drops the last sample.
        while (i < out.size) { out[i] = ((src[2 * i] + src[2 * i + 1]) / 2).toShort(); i++ }
        return out
    }

    /** Toggle loudspeaker (else earpiece) — re-route now if comms mode is active. */
    fun setSpeaker(on: Boolean) { speakerOn = on; if (inComms) routeAudio() }

    /** Route the comms stream: a wired/USB/Bluetooth SCO headset or hearing
     *  aid always wins; otherwise the loudspeaker if [speakerOn], else the
     *  default route. */
    private fun routeAudio() = runCatching {
        // API 31+ selects a communication device, so headsets win. Older levels only toggle the
        // speakerphone.
        if (Build.VERSION.SDK_INT >= 31) {
            val devs = am.availableCommunicationDevices
            val ext = devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
                || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || it.type == AudioDeviceInfo.TYPE_HEARING_AID }
            // No headset and speaker off means cleared routing, leaving the platform default.
            val target = ext ?: if (speakerOn) devs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } else null
            if (target != null) am.setCommunicationDevice(target) else am.clearCommunicationDevice()
        } else {
            am.isSpeakerphoneOn = speakerOn
        }
    }

    /**
     * Both flags are already false here, so comms mode is restored now. The worker threads' later
     * exit calls then do nothing.
     */
    fun release() { stopCapture(); stopPlayout(); exitCommsIfIdle() }

    // Enter Android comms mode only while capture or playout runs, and
    // restore the prior mode once both are idle.
    private var savedMode = AudioManager.MODE_NORMAL
    private var inComms = false
    @Synchronized private fun enterComms() {
        if (inComms) return
        // The prior mode is saved only on the first entry, so re-entry never records comms mode as
        // the mode to restore.
        savedMode = am.mode
        runCatching { am.mode = AudioManager.MODE_IN_COMMUNICATION }
        inComms = true
        routeAudio()
    }
    @Synchronized private fun exitCommsIfIdle() {
        // Whichever of capture or playout stops last restores the mode. Later calls are no-ops.
        if (capturing || playing || !inComms) return
        // Routing is cleared before the saved mode is restored.
        runCatching { if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice() else { am.isSpeakerphoneOn = false } }
        runCatching { am.mode = savedMode }
        inComms = false
    }
}
