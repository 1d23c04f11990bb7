/*
 * Records microphone audio as IMA-ADPCM frames and plays such notes back. VoiceRecorder reads
 * 16-bit mono samples on a daemon thread and encodes each full frame into a shared buffer. That
 * buffer is guarded by its own lock because stop() copies it from the caller's thread. VoicePlayer
 * decodes a whole file frame by frame into one static AudioTrack. It stops any earlier track
 * first, and a marker on the last sample ends playback and calls back.
 */
package space.constellations.ui

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import space.constellations.mesh.ImaAdpcm
import space.constellations.mesh.Protocol

/** A voice note is a run of IMA-ADPCM frames of [Protocol.PCM_FRAME] samples at [Protocol.PCM_RATE]. */
internal val VOICE_FRAME_BYTES = ImaAdpcm.encode(ShortArray(Protocol.PCM_FRAME), Protocol.PCM_FRAME).size

/** Records a voice note from the microphone. */
class VoiceRecorder {
    @Volatile private var recording = false
    private var thread: Thread? = null
    private val out = ByteArrayOutputStream()

    val isRecording: Boolean get() = recording

    /** Starts recording; false when the microphone can't be opened. */
    fun start(): Boolean {
        // Calling start while already recording keeps the current recording and reports success.
        if (recording) return true
        val rec = runCatching {
            val min = AudioRecord.getMinBufferSize(Protocol.PCM_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioRecord(MediaRecorder.AudioSource.MIC, Protocol.PCM_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, Protocol.PCM_FRAME * 8))
        }.getOrNull()?.takeIf { it.state == AudioRecord.STATE_INITIALIZED } ?: return false
        // Bytes left from an earlier recording are dropped before a new one begins.
        synchronized(out) { out.reset() }
        recording = true
        rec.startRecording()
        thread = Thread {
            val buf = ShortArray(Protocol.PCM_FRAME)
            while (recording) {
                var got = 0
                // Reads until a whole frame is filled; a failed or empty read, or a stop, leaves a
                // partial frame that is never written.
                while (got < buf.size && recording) { val n = rec.read(buf, got, buf.size - got); if (n <= 0) break; got += n }
                if (got == buf.size) synchronized(out) { out.write(ImaAdpcm.encode(buf, buf.size)) }
            }
            // Stop may throw on a record that never started, so it is caught, while release always
            // runs.
            runCatching { rec.stop() }
            rec.release()
        }.apply { isDaemon = true; start() }
        return true
    }

    /** Stops and returns the note with its length in ms, or null if nothing was recorded. */
    fun stop(): Pair<ByteArray, Int>? {
        recording = false
        // Waits at most one second for the thread to write its last frame and release the
        // microphone.
        thread?.join(1000); thread = null
        val bytes = synchronized(out) { out.toByteArray() }
        val frames = bytes.size / VOICE_FRAME_BYTES
        // Integer arithmetic multiplies before dividing to keep precision; e.g. if frames were 160
        // samples at 8000 Hz, 50 frames would give 50 * 160 * 1000 / 8000 = 1000 ms.
        return if (frames == 0) null else bytes to frames * Protocol.PCM_FRAME * 1000 / Protocol.PCM_RATE
    }

    /** Stops and throws the recording away. */
    fun cancel() { stop() }
}

/** Plays voice notes, one at a time. */
class VoicePlayer {
    @Volatile private var track: AudioTrack? = null
    @Volatile var playingPath: String? = null
        private set

    fun play(path: String, onDone: () -> Unit = {}) {
        // Any note already playing is stopped and released first, so only one track exists at a
        // time.
        stop()
        val bytes = runCatching { File(path).readBytes() }.getOrNull() ?: return
        // The file is split into encoded frames, and each frame is decoded and joined into one
        // sample array.
        val pcm = bytes.toList().chunked(VOICE_FRAME_BYTES).flatMap { ImaAdpcm.decode(it.toByteArray()).asList() }.toShortArray()
        val t = runCatching {
            AudioTrack.Builder()
                .setAudioFormat(AudioFormat.Builder().setSampleRate(Protocol.PCM_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(maxOf(pcm.size * 2, 4096)).setTransferMode(AudioTrack.MODE_STATIC).build()
        }.getOrNull() ?: return
        // written as little-endian bytes: a short-array write is not played where audio is simulated
        val le = java.nio.ByteBuffer.allocate(pcm.size * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(pcm) }.array()
        t.write(le, 0, le.size)
        track = t; playingPath = path
        // The marker sits on the last sample, and on 1 for a note of one sample or none, so
        // reaching it means the note has finished.
        t.setNotificationMarkerPosition(maxOf(pcm.size - 1, 1))
        t.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
            // Stop releases this track before onDone runs, so the callback sees playingPath
            // already null.
            override fun onMarkerReached(track: AudioTrack) { stop(); onDone() }
            override fun onPeriodicNotification(track: AudioTrack) {}
        })
        t.play()
    }

    fun stop() {
        // Stop may throw on a track that is not playing, so it is caught, while release always
        // runs.
        track?.let { runCatching { it.stop() }; it.release() }
        track = null; playingPath = null
    }
}
