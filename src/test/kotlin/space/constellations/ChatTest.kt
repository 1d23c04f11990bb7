/*
 * Drives the chat screen of MainActivity under Robolectric, against a fresh beacon, with scripted
 * peers as the other phones. Each test starts the beacon, builds the activity and starts the
 * engine, then waits until the engine reports a beacon up. Peers send protocol messages through
 * the beacon and await what this phone sends back, while Ui taps and types on screen. The
 * semantics tree covers long presses, content descriptions and timed touches. Assertions check
 * both what appears on screen and the bodies the peers receive.
 */
package space.constellations

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.XECPublicKey
import java.security.spec.NamedParameterSpec
import java.security.spec.XECPublicKeySpec
import java.util.Base64
import java.util.UUID
import javax.crypto.KeyAgreement
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import space.constellations.beacon.Beacon
import space.constellations.mesh.DmCrypto
import space.constellations.mesh.DmPolicy
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NodeCrypto
import space.constellations.mesh.Protocol
import space.constellations.mesh.Settings
import space.constellations.mesh.T_HAPTIC
import space.constellations.mesh.T_IMAGE
import space.constellations.mesh.T_VOICE
import space.constellations.mesh.textChannelOf
import space.constellations.ui.ENTITY_TAG
import space.constellations.ui.mdInline

/** The chat surface on screen, with test phones on a beacon stand-in as the other side. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var beacon: Beacon
    private lateinit var engine: MeshEngine
    private lateinit var screen: ActivityController<MainActivity>
    private val activity get() = screen.get()
    private lateinit var ui: Ui
    /**
     * Every peer made is kept here so down() can close it.
     */
    private val peers = mutableListOf<Peer>()

    @Before fun up() {
        beacon = Fresh.online(app)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        ui = Ui(activity)
        engine = Engine.get(app).apply { start() }
        // Blocks until the engine lists a beacon as up, so no test sends before the link exists.
        until(what = "beacon up") { engine.state.value.beacons.any { it.up } }
    }

    /** The screen goes first and the looper runs dry, so no frame of this test is left to the next one. */
    @After fun down() {
        screen.pause().stop().destroy(); ui.idle(3000)
        // The recorded audio source is cleared so a tone set by one test is not heard by the next.
        ShadowAudioRecord.clearSource(); peers.forEach { it.close() }; engine.stop(); beacon.stop()
    }

    /**
     * The peer announces itself with its name, its pk and a dk ("" when none is given), then waits
     * until the engine lists it among people.
     */
    private fun peer(name: String = "ada", dk: String? = null) = Peer(beacon.url, name).also { p ->
        peers += p
        p.send(Protocol.T_PRESENCE, JSONObject().put("name", name).put("pk", p.pk).put("dk", dk ?: ""))
        until(what = "$name heard") { engine.state.value.people.any { it.deviceId == p.id } }
    }

    /**
     * Creates a room through the screen; single() fails if no node, or more than one, has that
     * name.
     */
    private fun room(name: String = "harbour"): String {
        ui.tap("+ new"); ui.type(name); ui.tap("create")
        return engine.state.value.nodes.single { it.name == name }.id
    }

    /**
     * Extra pairs are put after the defaults, so a key given twice, such as "ts", replaces the
     * default value.
     */
    private fun body(nodeId: String, id: String, vararg kv: Pair<String, Any>) = JSONObject().put("nodeId", nodeId)
        .put("channelId", textChannelOf(nodeId)).put("id", id).put("ts", System.currentTimeMillis()).put("name", "ada")
        .apply { kv.forEach { put(it.first, it.second) } }

    /**
     * Each poll lays out again first, since otherwise rows added since the last layout would not
     * be found.
     */
    private fun see(text: String) = until(what = "\"$text\" on screen") { relayout(); ui.has(text) }
    private fun back() { activity.onBackPressed(); ui.idle() }

    /**
     * Depth-first search for the first view that is a Compose root; null when the tree has none.
     */
    private fun root(v: View = activity.window.decorView): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    /** Robolectric draws no frames, so the layout a frame would run (new list rows, a new sheet) is asked for. */
    private fun relayout() { root()!!.view.requestLayout(); ui.idle() }

    // The semantics tree, for what Ui does not do: long presses, descriptions, touches.
    private fun nodes(): List<SemanticsNode> { relayout(); return root()!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    /**
     * A node's text can be split into several pieces, which are joined here.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }
    private fun described(d: String) = nodes().firstOrNull { d in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun longPress(text: String) {
        // An exact text match is tried before a partial one; the walk then climbs to the nearest
        // ancestor with a long-click action, since the text node itself usually has none.
        var n: SemanticsNode? = nodes().firstOrNull { it.text() == text } ?: nodes().first { text in it.text() }
        while (n != null && n.config.getOrNull(SemanticsActions.OnLongClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnLongClick].action!!.invoke(); ui.idle()
    }

    /** Presses the node described as [description] for [ms]. */
    private fun press(description: String, ms: Long) {
        val c = described(description)!!.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        // Every event shares the down time t, so down and up form one gesture at the node's
        // centre.
        fun touch(action: Int) = activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, c.x, c.y, 0))
        touch(MotionEvent.ACTION_DOWN); ui.idle()
        // A real sleep, so the gap between down and up lasts [ms] of wall time.
        Thread.sleep(ms)
        touch(MotionEvent.ACTION_UP); ui.idle()
    }

    @Test
    fun sendReplyReactEditPinSaveCopyAndDeleteShowOnBothSides() {
        val p = peer()
        val n = room()
        p.send(Protocol.T_CHAT, body(n, "m-theirs", "text" to "theirs"))
        see("theirs")
        // A typing event with an empty id and text is enough to show the indicator.
        p.send(Protocol.T_TYPING, body(n, "", "text" to ""))
        see("ada is typing…")
        ui.type("hello peer")
        // Typing in the box sends a typing event for this room's channel before anything is sent.
        p.await(Protocol.T_TYPING) { it.optString("channelId") == textChannelOf(n) }
        ui.tap("send")
        // The id of our own message is taken from what the peer received, so later reactions,
        // edits and deletions can be matched to it.
        val mine = p.await(Protocol.T_CHAT) { it.optString("text") == "hello peer" }.getJSONObject("body").getString("id")

        longPress("theirs"); ui.tap("reply")
        assertTrue(ui.has("↩ replying to ada: theirs"))
        ui.type("answer"); ui.tap("send")
        p.await(Protocol.T_CHAT) { it.optString("text") == "answer" && it.optString("replyTo") == "m-theirs" }
        see("↪ theirs")

        longPress("theirs"); ui.tap("👍")
        p.await(Protocol.T_REACT) { it.optString("id") == "m-theirs" && it.optString("emoji") == "👍" }
        see("👍 1")
        p.send(Protocol.T_REACT, body(n, mine, "emoji" to "✨", "on" to true))
        see("✨ 1")

        longPress("hello peer"); ui.tap("edit"); ui.type("hello again"); ui.tap("save")
        p.await(Protocol.T_EDIT) { it.optString("id") == mine && it.optString("text") == "hello again" }
        assertTrue(ui.has("hello again") && ui.has("edited"))

        longPress("hello again"); ui.tap("pin")
        p.await(Protocol.T_PIN) { it.optString("id") == mine && it.optBoolean("on") }
        see("📌 ")

        longPress("theirs"); ui.tap("copy")
        assertEquals("theirs", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)

        longPress("theirs"); ui.tap("save")
        // Goes back to the room list, then opens saved messages.
        ui.tap("←"); ui.tap("☆")
        assertTrue(ui.texts().toString(), ui.has("theirs") && !ui.has("nothing saved"))
        ui.tap("unsave")
        assertTrue(ui.has("nothing saved"))
        // Back from saved messages, then into the room again.
        back(); see("harbour"); ui.tap("harbour")

        longPress("hello again"); ui.tap("delete")
        p.await(Protocol.T_DELETE) { it.optString("id") == mine }
        see("message deleted")
    }

    @Test
    fun searchFindsALocalAndAPeersMessageAndOpensAtIt() {
        val p = peer()
        val n = room()
        ui.type("harbour lights tonight"); ui.tap("send")
        ui.tap("←"); ui.tap("⌕"); ui.type("lights")
        see("harbour lights tonight")
        // The search request goes to the peer, listing the room as its first node.
        p.await(Protocol.T_SEARCH_REQ) { it.optString("q") == "lights" && it.getJSONArray("nodes").getString(0) == n }
        // The peer's hit is dated a minute earlier, with the peer as sender.
        val hit = body(n, "far", "text" to "lights from afar", "from" to p.id).put("ts", System.currentTimeMillis() - 60_000)
        p.send(Protocol.T_SEARCH, JSONObject().put("to", Identity.deviceId).put("q", "lights").put("hits", JSONArray().put(hit)))
        see("lights from afar")
        // another phone's search is answered from ours
        p.send(Protocol.T_SEARCH_REQ, JSONObject().put("q", "tonight").put("nodes", JSONArray().put(n)))
        p.await(Protocol.T_SEARCH) { it.optString("to") == p.id && it.getJSONArray("hits").getJSONObject(0).optString("text") == "harbour lights tonight" }

        // Tapping a result opens its room; the compose hint proves the chat is shown.
        ui.tap("harbour lights tonight")
        see("say something")
        assertTrue(ui.has("harbour lights tonight"))
    }

    /** A whisper key pair of a test phone, as [DmCrypto] makes them. */
    private class Dh {
        private val kp = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        /**
         * The public u-coordinate as 32 little-endian bytes: BigInteger gives big-endian bytes,
         * possibly with a leading sign zero, which reversing moves to the end and copyOf(32) then
         * drops, or pads with zeros when shorter.
         */
        val pub: String = Base64.getEncoder().encodeToString((kp.public as XECPublicKey).u.toByteArray().reversedArray().copyOf(32))
        fun key(theirs: String): ByteArray {
            // Reversed back to big-endian and read as a positive number.
            val raw = Base64.getDecoder().decode(theirs).reversedArray()
            val pub = KeyFactory.getInstance("XDH").generatePublic(XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger(1, raw)))
            val secret = KeyAgreement.getInstance("XDH").run { init(kp.private); doPhase(pub, true); generateSecret() }
            // The shared key is the SHA-256 of the raw X25519 secret.
            return MessageDigest.getInstance("SHA-256").digest(secret)
        }
    }

    @Test
    fun whisperIsSealedForItsPeerAndRefusedUnderNobody() {
        val dh = Dh()
        val p = peer("bo", dh.pub)
        val roomId = engine.dmRoomOf(p.id)
        // Each whisper is sealed with the key this peer shares with our whisper key.
        fun whisper(text: String) = p.send(Protocol.T_WHISPER, JSONObject().put("nodeId", roomId)
            .put("box", NodeCrypto.seal(dh.key(DmCrypto.publicKeyB64), body(roomId, UUID.randomUUID().toString(), "text" to text).toString())))
        val n = room()
        whisper("psst")
        ui.tap("←")
        see("ada: psst")
        ui.tap("ada: psst")
        see("whisper something")
        ui.type("hush"); ui.tap("send")
        val w = p.await(Protocol.T_WHISPER) { it.optString("nodeId") == roomId }.getJSONObject("body")
        // The plaintext must not appear anywhere in the wire body.
        assertFalse(w.toString().contains("hush"))
        assertEquals("hush", JSONObject(NodeCrypto.open(dh.key(DmCrypto.publicKeyB64), w.getString("box"))!!).getString("text"))
        // A key from an unrelated pair cannot open the box.
        assertNull(NodeCrypto.open(Dh().key(DmCrypto.publicKeyB64), w.getString("box")))

        Settings.update { copy(dmPolicy = DmPolicy.NOBODY) }
        whisper("refused")
        whisper("refused too")
        p.send(Protocol.T_CHAT, body(n, "marker", "text" to "after them"))
        // The marker is sent after both whispers and is waited on before checking that neither
        // refused text is on screen.
        until(what = "the marker") { engine.nodeUnreadCount(n) == 1 }
        ui.idle()
        assertFalse(ui.has("refused"))
    }

    @Test
    fun imageNoteArrivesWholeAndShowsInTheMediaSheet() {
        val p = peer()
        val n = room()
        // A real 40×30 JPEG, so decoding and the stated size match.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        fun part(i: Int, b: ByteArray) = p.send(T_IMAGE, body(n, "img", "part" to i, "parts" to 2, "w" to 40, "h" to 30,
            "data" to Base64.getEncoder().encodeToString(b)))
        // The second half is sent first, so the partial-progress label can be seen before the note
        // is whole.
        part(1, jpeg.copyOfRange(jpeg.size / 2, jpeg.size))
        see("image · 1/2…")
        part(0, jpeg.copyOf(jpeg.size / 2))
        see("image · 40×30")
        // The ack for the image id is expected once both parts have arrived.
        p.await(Protocol.T_ACK) { it.optString("id") == "img" }
        ui.tap("▦")
        assertTrue(ui.texts().toString(), described("photo from ada") != null)
        back()

        // ours goes out from the picker, in parts that make up the image kept here
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(jpeg) }
        ui.tap("image")
        // The picker request is answered with a file URI pointing at the same JPEG.
        val asked = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val first = p.await(T_IMAGE) { it.optString("id") != "img" }
        val id = first.getJSONObject("body").getString("id")
        until(what = "every part") { p.got.count { it.optString("type") == T_IMAGE } == first.getJSONObject("body").getInt("parts") }
        // The parts are sorted by index and joined, and must equal the bytes of the image kept for
        // that message.
        val sent = p.got.filter { it.optString("type") == T_IMAGE }.map { it.getJSONObject("body") }.sortedBy { it.getInt("part") }
            .fold(ByteArray(0)) { all, b -> all + Base64.getDecoder().decode(b.getString("data")) }
        assertArrayEquals(File(engine.state.value.messages.single { it.id == id }.imagePath!!).readBytes(), sent)
    }

    @Test
    fun voiceNoteRecordsAndPlaysBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // the microphone hears a tone, in real time
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Sleeping for n samples' worth of time paces the reads at the real sample rate,
                // and a sine tone fills the buffer.
                Thread.sleep(n * 1000L / Protocol.PCM_RATE)
                for (i in off until off + n) a[i] = (sin(i / 4.0) * 8000).toInt().toShort()
                return n
            }
        })
        val p = peer()
        room()
        // About 400 ms of recording before the note is sent.
        ui.tap("record"); Thread.sleep(400); ui.tap("● send note")
        val v = p.await(T_VOICE).getJSONObject("body")
        assertTrue(v.toString(), v.getInt("ms") > 0)
        see("▶ voice note")
        ui.tap("▶ voice note")
        see("■ stop")
    }

    @Test
    fun aMarkerInsideALinkOrHandleLeavesItWhole() {
        val a = mdInline("see https://x.org/a_b_c or @ann_b, _here_", Color.White, Color.Gray, Color.Cyan)
        // The underscores inside the link and the handle stay, and both are tagged as entities;
        // only "_here_" loses its markers.
        assertEquals(listOf("https://x.org/a_b_c", "@ann_b"), a.getStringAnnotations(ENTITY_TAG, 0, a.length).map { it.item })
        assertTrue(a.text, a.text.endsWith("@ann_b, here"))
    }

    @Test
    fun hapticNoteIsFeltOnTheOtherSide() {
        val p = peer()
        val n = room()
        // A pattern of 120, 80 and 200 ms is sent.
        p.send(T_HAPTIC, body(n, "h1", "part" to 0, "parts" to 1, "pattern" to JSONArray(listOf(120, 80, 200))))
        see("〰 haptic note")
        // The vibrator is given a leading 0 ms delay before the received pattern.
        assertEquals(listOf(0L, 120L, 80L, 200L), shadowOf(app.getSystemService(Vibrator::class.java)!!).pattern.toList())

        ui.tap("pulse")
        // Two presses with a pause give three entries (on, off, on); the bounds are loose because
        // timing is real.
        press("pulse pad", 150); Thread.sleep(100); press("pulse pad", 250)
        ui.tap("send pulse")
        val pattern = p.await(T_HAPTIC).getJSONObject("body").getJSONArray("pattern")
        assertEquals(pattern.toString(), 3, pattern.length())
        assertTrue(pattern.toString(), pattern.getInt(0) >= 100 && pattern.getInt(2) >= 200)
        // taps past a full pad add nothing: it keeps 16 entries
        ui.tap("pulse"); repeat(10) { press("pulse pad", 20) }; ui.tap("send pulse")
        // Ten presses would give 19 entries (10 on, 9 off), and the pad keeps 16.
        assertEquals(16, p.await(T_HAPTIC) { (it.optJSONArray("pattern")?.length() ?: 0) > 3 }.getJSONObject("body").getJSONArray("pattern").length())
    }

    @Test
    fun slowModeModsOnlyAndPinsRefuseWithANotice() {
        val owner = peer("owner")
        // Each call resends the node with the given epoch; the later call uses epoch 2 so its
        // settings replace the first.
        fun node(epoch: Int, vararg kv: Pair<String, Any>) = owner.send(Protocol.T_NODE_CREATE, JSONObject().put("nodeId", "n-rules")
            .put("node", JSONObject().put("id", "n-rules").put("name", "quiet room").put("owner", owner.id).put("epoch", epoch)
                .apply { kv.forEach { put(it.first, it.second) } }))
        room()
        engine.joinNode("n-rules")
        node(1, "slowModeSec" to 60, "welcome" to "be kind", "rules" to "no shouting")
        see("welcome to quiet room")
        assertTrue(ui.has("be kind") && ui.has("no shouting"))
        ui.tap("got it")
        see("slow mode: a message every 60s")
        ui.type("one"); ui.tap("send")
        owner.await(Protocol.T_CHAT) { it.optString("text") == "one" }
        ui.type("two"); ui.tap("send")
        // A second message inside the 60 s window is held back.
        see("slow mode: wait")

        node(2, "postPolicy" to "MODS")
        see("only mods post here")
        ui.type("three"); ui.tap("send")
        see("only mods post in quiet room")
        longPress("one"); ui.tap("pin")
        see("only mods pin here")
        // The owner must have received no chat or pin other than the first message.
        assertFalse(owner.got.any { it.optString("type") in setOf(Protocol.T_CHAT, Protocol.T_PIN) && it.getJSONObject("body").optString("text") != "one" })
    }
}
