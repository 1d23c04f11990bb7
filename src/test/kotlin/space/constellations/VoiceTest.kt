/*
 * Robolectric tests of push-to-talk voice over a beacon and over the local mesh. Before each test
 * the shadow microphone is given a 700 Hz tone, sleeping for the length of each read so that
 * capture runs at real-time pace; the beacon and engine then start as in the other screen tests.
 * Frames that reach a peer or a `Phone` go to `heard`, which parses each frame's header, rebuilds
 * the samples by sequence number and correlates them with the tone. The tests cover delivery, a
 * second press, a quick re-press capturing once, local mute, disconnects limited to the owner, and
 * the service taking the microphone only while talking.
 */
package space.constellations

import android.content.pm.ServiceInfo
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import space.constellations.beacon.Beacon
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.ImaAdpcm
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NetMode
import space.constellations.mesh.Protocol
import space.constellations.mesh.Settings
import space.constellations.mesh.disconnectFromVoice
import space.constellations.mesh.joinVoice
import space.constellations.mesh.startTalking
import space.constellations.mesh.stopTalking
import space.constellations.mesh.toggleLocalMute
import space.constellations.mesh.voiceChannelOf

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var beacon: Beacon
    private lateinit var engine: MeshEngine
    private val peers = mutableListOf<Peer>()

    /** A 700 Hz tone as the microphone hears it, at the pace a microphone gives it. */
    private fun tone(n: Int) = (8000 * sin(2 * PI * 700 * n / Protocol.PCM_RATE)).toInt().toShort()

    /**
     * `n` runs on across reads, so consecutive reads continue the same tone without a jump in
     * phase.
     */
    @Before fun up() {
        var n = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                // Sleeping size / PCM_RATE seconds makes each read take as long as its samples
                // last.
                Thread.sleep(size * 1000L / Protocol.PCM_RATE)
                for (i in 0 until size) a[off + i] = tone(n++)
                return size
            }
        })
        beacon = Fresh.online(app)
        engine = Engine.get(app).apply { start() }
        until(what = "beacon up") { engine.state.value.beacons.any { it.up } }
    }

    /**
     * The source is cleared so that later tests do not get this tone.
     */
    @After fun down() { peers.forEach { it.close() }; engine.stop(); beacon.stop(); ShadowAudioRecord.clearSource() }

    private fun peer(name: String) = Peer(beacon.url, name).also { peers += it; it.presence() }

    /** How well the frames' audio of [ch] matches the tone: correlation, 1 = the same. */
    private fun heard(frames: List<ByteArray>, ch: String): Double {
        // Keyed by absolute sample index (seq × PCM_FRAME + i), so a frame that arrives twice or
        // out of order fills the same slots.
        val pcm = HashMap<Int, Short>()
        frames.forEach { f ->
            val b = ByteBuffer.wrap(f); b.position(3); val seq = b.int; b.long
            // A one-byte length, then the channel name.
            val c = ByteArray(b.get().toInt()); b.get(c)
            // Frames for other channels are ignored.
            if (String(c) != ch) return@forEach
            ImaAdpcm.decode(f.copyOfRange(b.position(), f.size)).forEachIndexed { i, s -> pcm[seq * Protocol.PCM_FRAME + i] = s }
        }
        assertTrue("no frames for $ch", pcm.isNotEmpty())
        // the first frames carry the filters settling; compare the rest
        val keys = pcm.keys.filter { it >= 3 * Protocol.PCM_FRAME }
        var xy = 0.0; var xx = 0.0; var yy = 0.0
        // `tone(k)` is the sample the source produced at index k, so each decoded sample is
        // compared with the very one it encodes.
        keys.forEach { k -> val x = pcm[k]!!.toDouble(); val y = tone(k).toDouble(); xy += x * y; xx += x * x; yy += y * y }
        // Normalised correlation: scaling the decoded signal does not change it, so a copy at half
        // the loudness still scores 1.
        return xy / sqrt(xx * yy)
    }

    @Test
    fun joiningShowsYouInVoiceAndYourVoiceReachesAPeerOverABeacon() {
        val p = peer("listener")
        val n = engine.createNode("band", persistent = false)
        engine.joinVoice()
        // Joining voice shows in the app's presence as the current node's voice channel.
        p.await(Protocol.T_PRESENCE) { it.optString("voice") == voiceChannelOf(n.id) }
        engine.startTalking()
        p.await(Protocol.T_PTT) { it.optBoolean("on") }
        // Twelve frames, of which the first three are skipped when compared.
        until(what = "frames") { p.frames.size >= 12 }
        engine.stopTalking()
        assertTrue(heard(p.frames, voiceChannelOf(n.id)) > 0.95)
    }

    @Test
    fun yourVoiceReachesAPhoneOverTheMesh() {
        // Local mode sends over the mesh to the in-process phone, not over the beacon.
        Settings.update { copy(net = NetMode.LOCAL) }
        val phone = Phone(app)
        val n = engine.createNode("band", persistent = false)
        engine.joinVoice()
        engine.startTalking()
        until(what = "frames") { phone.frames.size >= 12 }
        engine.stopTalking()
        // On the mesh, every frame's first byte is FRAME_VOICE.
        assertTrue(phone.frames.all { it[0].toInt() == Protocol.FRAME_VOICE })
        assertTrue(heard(phone.frames, voiceChannelOf(n.id)) > 0.95)
    }

    @Test
    fun aSecondPressIsHeardToo() {
        val p = peer("listener")
        engine.createNode("band", persistent = false)
        engine.joinVoice()
        // Two presses, waiting for 16 and then 6 more frames; each entry is the peer's total frame
        // count after that press and a 200 ms pause.
        val after = listOf(16, 6).map { n ->
            val from = p.frames.size
            engine.startTalking()
            until(what = "frames") { p.frames.size >= from + n }
            engine.stopTalking(); Thread.sleep(200)
            p.frames.size
        }
        // both presses, as the app sent them, reach the app from another speaker: the second is played too
        p.frames.forEach { f -> p.sendBytes(f.copyOf().also { ByteBuffer.wrap(it).putLong(7, Protocol.fnv64(p.id)) }) }
        // The fed count can only pass the first press's total once frames from the second press
        // are played too.
        until(what = "the second press fed") { engine.ptt!!.framesFed.get() > after[0] }
    }

    @Test
    fun aQuickSecondPressCapturesOnce() {
        engine.createNode("band", persistent = false)
        engine.joinVoice()
        // The counter is read live, so the later calls see every capture since the first press.
        val captured = engine.ptt!!.framesCaptured
        engine.startTalking()
        until(what = "frames") { captured.get() > 2 }
        // pressed again while the first press's read is still waiting on the microphone
        engine.stopTalking(); engine.startTalking()
        // Captures counted over one second after the quick second press.
        val from = captured.get(); Thread.sleep(1000); engine.stopTalking()
        // one capture gives 50 frames a second
        assertTrue("${captured.get() - from}", captured.get() - from <= 60)
    }

    @Test
    fun aLocallyMutedSpeakerIsNotPlayed() {
        val p = peer("talker")
        val n = engine.createNode("band", persistent = false)
        engine.joinVoice()
        val ch = voiceChannelOf(n.id).toByteArray()
        var seq = 0
        // Builds one audio frame: a 16-byte header (type, a 1, format, a 4-byte sequence, the
        // 8-byte speaker hash, the channel length), the channel name, then 320 tone samples
        // encoded. Each call advances `seq`.
        fun speak() = p.sendBytes(ByteBuffer.allocate(16 + ch.size + 163).put(Protocol.FRAME_AUDIO.toByte()).put(1).put(Protocol.AFMT_ADPCM_16K.toByte())
            .putInt(seq++).putLong(Protocol.fnv64(p.id)).put(ch.size.toByte()).put(ch)
            .put(ImaAdpcm.encode(ShortArray(320) { tone(it) }, 320)).array())
        val fed = { engine.ptt!!.framesFed.get() }
        speak()
        // The first frame is played before the mute.
        until(what = "fed") { fed() == 1 }
        engine.toggleLocalMute(p.id)
        // Four more frames arrive after the mute, and 300 ms pass.
        repeat(3) { speak() }
        speak(); val end = System.currentTimeMillis() + 300
        until { System.currentTimeMillis() > end }
        // None of them were played; the count stays at the one from before the mute.
        assertEquals(1, fed())
    }

    @Test
    fun theOwnerTakesSomeoneOffVoiceAndNobodyElseCan() {
        val owner = peer("owner")
        val other = peer("other")
        val nodeId = "n-voice"
        engine.joinNode(nodeId)
        // The node is created by `owner`, so only that peer is its owner.
        owner.send(Protocol.T_NODE_CREATE, JSONObject().put("nodeId", nodeId)
            .put("node", JSONObject().put("id", nodeId).put("name", "band").put("owner", owner.id).put("epoch", 1)))
        until(what = "node") { engine.state.value.nodes.any { it.id == nodeId } }
        engine.joinVoice()
        // A disconnect from a peer that does not own the node.
        other.send(Protocol.T_PTT, JSONObject().put("nodeId", nodeId).put("disconnect", Identity.deviceId))
        owner.send(Protocol.T_CHAT, JSONObject().put("nodeId", nodeId).put("id", "marker").put("text", "marker").put("ts", 1L))
        // The marker is sent after the disconnect, so its ack shows the engine has handled both.
        owner.await(Protocol.T_ACK) { it.optString("id") == "marker" }
        // The other peer's request left the app in voice.
        assertEquals(voiceChannelOf(nodeId), engine.state.value.self.voiceChannelId)
        // The same request from the owner takes the app off voice.
        owner.send(Protocol.T_PTT, JSONObject().put("nodeId", nodeId).put("disconnect", Identity.deviceId))
        until(what = "off voice") { engine.state.value.self.voiceChannelId == null }
        // and as an owner, the app can do the same to them
        val mine = engine.createNode("mine", persistent = false)
        engine.joinVoice()
        // In its own room the app is the owner, so its disconnect reaches the other peer.
        engine.disconnectFromVoice(mine.id, other.id)
        other.await(Protocol.T_PTT) { it.optString("disconnect") == other.id }
    }

    @Test
    fun theServiceTakesTheMicrophoneOnlyWhileTalking() {
        // The service is created and started by hand, as the system would do it.
        val service = Robolectric.buildService(ConstellationService::class.java).create().startCommand(0, 1).get()
        // True while the microphone bit is set in the service's foreground type.
        val type = { service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE != 0 }
        engine.createNode("band", persistent = false)
        engine.joinVoice()
        // Joining voice alone does not take the microphone; only talking does, and stopping gives
        // it back.
        assertTrue(!type())
        engine.startTalking()
        assertTrue(type())
        engine.stopTalking()
        assertTrue(!type())
    }
}
