/*
 * Checks the settings overlay and the app's parts outside the main screen: identity recovery,
 * notifications and their actions, quiet hours, the home-screen widget, updates offered by a
 * beacon, boot handling, quit and the one-time notes. Each test begins from Fresh.device(). Most
 * tests launch MainActivity through launch(), which records each controller so down() can destroy
 * them all and drain the main looper. Tests that need the network start a beacon with beaconUp(),
 * which also points Settings at it, and reach the engine through a Peer or by feeding it envelopes
 * built by chat().
 */
package space.constellations

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import java.io.File
import java.util.Calendar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import space.constellations.beacon.Beacon
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.NetMode
import space.constellations.mesh.Phos
import space.constellations.mesh.Prefs
import space.constellations.mesh.Protocol
import space.constellations.mesh.Settings
import space.constellations.mesh.inQuietHours
import space.constellations.mesh.textChannelOf
import space.constellations.ui.accent

/** The settings overlay, identity, notifications, widget, updates, boot and quit, and the one-time notes. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null unless a test called beaconUp(); down() stops it only then.
     */
    private var beacon: Beacon? = null
    private val peers = mutableListOf<Peer>()
    private val launched = mutableListOf<ActivityController<MainActivity>>()
    /**
     * Always the most recently launched activity.
     */
    private val activity: Activity get() = launched.last().get()

    @Before fun fresh() = Fresh.device()

    /** Windows are closed and the looper drained, so no Compose work is left queued for the next test. */
    @After fun down() {
        peers.forEach { it.close() }; Engine.get(app).stop(); beacon?.stop()
        launched.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(): Ui {
        // Earlier controllers are not destroyed on a new launch, only in down(), so a relaunch
        // leaves the previous activity alive.
        launched += Robolectric.buildActivity(MainActivity::class.java).setup()
        return Ui(activity).apply { idle(300) }
    }

    /**
     * Starts a beacon stored under filesDir/beacon, optionally offering [update] as a tag and a
     * file, and makes it the only beacon in Settings; Settings and Identity are initialised before
     * the list is replaced.
     */
    private fun beaconUp(update: Pair<String, File>? = null) = Beacon(File(app.filesDir, "beacon"), update = update).start().also {
        beacon = it
        Settings.init(app); Identity.init(app)
        Settings.update { copy(beacons = listOf(it.url)) }
    }

    /**
     * Builds, but does not send, a chat envelope from [from]; tests either send its body through a
     * peer or hand its bytes to the engine.
     */
    private fun chat(nodeId: String, text: String, from: String = "someone") = Protocol.envelope(Protocol.T_CHAT, from, JSONObject()
        .put("nodeId", nodeId).put("channelId", textChannelOf(nodeId)).put("id", java.util.UUID.randomUUID().toString())
        .put("text", text).put("ts", System.currentTimeMillis()).put("name", from))

    @Test
    fun settingsRowsChangePrefsAndWhatDependsOnThem() {
        val ui = launch()
        ui.tap("⚙")
        // Every section's rows, checked by opening the section and going back with ‹.
        val rows = mapOf(
            "look" to listOf("palette", "night ground", "text size", "scanlines", "reduce motion", "compact", "12-hour clock", "map follows the open room", "low power"),
            "chat & sound" to listOf("enter sends", "live typing", "sound", "haptics", "signature tones", "play my tone", "voice on the speaker"),
            "privacy" to listOf("secure screen", "hide message previews", "list my constellations", "who may whisper me"),
            "notifications" to listOf("notify me of", "reset rooms' own levels", "quiet hours", "send a test notification", "connection notification", "run in the background"),
            "network" to listOf("connection", "reach", "beacons"),
            "storage" to listOf("media budget", "clear media", "unpin all rooms"),
            "identity" to listOf("recovery phrase", "restore from a phrase", "about you"),
            "admin" to listOf("reset trust in keys", "clear the outbox", "wipe all history", "copy diagnostics"),
            "about" to listOf("updates", "what's new", "quit"),
        )
        rows.forEach { (section, labels) ->
            ui.tap(section)
            labels.forEach { assertTrue("$it in $section", ui.has(it)) }
            ui.tap("‹")
        }
        // a choice steps on, and the theme follows
        val ice = accent
        // The accent is read before the tap; one tap on palette makes it GREEN, and the accent
        // moves with it.
        ui.tap("look"); ui.tap("palette")
        assertEquals(Phos.GREEN, Settings.flow.value.palette)
        assertNotEquals(ice, accent)
        // a switch, and the window it guards
        ui.tap("‹"); ui.tap("privacy"); ui.tap("secure screen")
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // hours step on either side of a time
        ui.tap("‹"); ui.tap("notifications"); ui.tap("quiet hours"); ui.tap("+")
        // One tap on + gives 23:00–07:00, stored as minutes after midnight: 23 × 60 = 1380 and 7 ×
        // 60 = 420.
        assertEquals(23 * 60 to 7 * 60, Settings.flow.value.let { it.quietFrom to it.quietTo })
        assertTrue(ui.has("23:00–07:00"))
        // words typed are the tags
        ui.tap("‹"); ui.tap("identity"); ui.type("sailor  night-owl")
        // The double space gives no empty tag.
        assertEquals(listOf("sailor", "night-owl"), Settings.flow.value.personalityTags)
        // clearing media asks twice
        val media = File(app.filesDir, "mesh/media/old.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        ui.tap("‹"); ui.tap("storage"); ui.tap("clear media")
        assertTrue(media.exists() && ui.has("tap again to clear"))
        ui.tap("clear media")
        assertFalse(media.exists())
        // a beacon added is listed and its sheet removes it
        ui.tap("‹"); ui.tap("network"); ui.type("ws://127.0.0.1:9/mesh"); ui.tap("save")
        // The added beacon is listed by host and port, its sheet shows it as not reached, and
        // removing it takes it out of Settings.
        ui.tap("127.0.0.1:9"); assertTrue(ui.has("not reached")); ui.tap("remove")
        assertFalse("ws://127.0.0.1:9/mesh" in Settings.flow.value.beacons)
        // admin: a node deleted from this phone
        val n = Engine.get(app).createNode("harbour", persistent = false)
        ui.tap("‹"); ui.tap("admin"); ui.tap("delete")
        assertTrue(ui.has("deleted harbour") && Engine.get(app).state.value.nodes.none { it.id == n.id })
        // local mode: without the nearby permissions the next start asks for them
        ui.tap("‹"); ui.tap("network"); ui.tap("connection")
        // One tap on connection moves the mode to LOCAL; with the nearby permissions then denied,
        // a fresh launch shows the Nearby devices request.
        assertEquals(NetMode.LOCAL, Settings.flow.value.net)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)
        assertTrue(launch().has("Nearby devices"))
    }

    @Test
    fun aPhraseShownRestoresTheSameIdentityOnAFreshInstallAndAWrongOneSaysSo() {
        var ui = launch()
        ui.tap("⚙"); ui.tap("identity"); ui.tap("recovery phrase"); ui.tap("tap to reveal")
        // The phrase is the one text on screen made of exactly 24 space-separated words of letters
        // only.
        val phrase = ui.texts().single { t -> t.split(" ").let { w -> w.size == 24 && w.all { it.all(Char::isLetter) } } }
        val id = Identity.deviceId
        // a fresh install: nothing kept
        Fresh.device(); app.getSharedPreferences("constellations", 0).edit().clear().commit()
        Settings.init(app); Settings.update { copy(beacons = emptyList()) }
        ui = launch()
        assertNotEquals(id, Identity.deviceId)
        val engine = Engine.get(app).apply { start() }
        ui.tap("⚙"); ui.tap("identity"); ui.tap("restore from a phrase")
        // field 0 is the tags field of the identity section under the sheet
        ui.type("nonsense " + phrase.substringAfter(" "), 1); ui.tap("restore")
        assertTrue(ui.has("that's not a valid 24-word phrase"))
        ui.type(phrase, 1); ui.tap("restore")
        // The right phrase brings the old device id back, and the running engine's self shows it
        // too.
        assertEquals(id, Identity.deviceId)
        assertTrue(engine.running && engine.state.value.self.deviceId == id)
        assertTrue(ui.has("restored"))
    }

    @Test
    fun aPingPostsANotificationReplyReachesThePeerAndMarkReadClears() {
        val b = beaconUp()
        // The engine is not started here; the test waits for it to report a beacon up after the
        // service is started.
        Robolectric.buildService(ConstellationService::class.java).create().startCommand(0, 1)
        val engine = Engine.get(app)
        until(what = "beacon up") { engine.state.value.beacons.any { it.up } }
        val peer = Peer(b.url).also { peers += it; it.presence() }
        val n = engine.createNode("harbour", persistent = false)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Collects every message text across MessagingStyle notifications; notifications without
        // that style add nothing.
        fun shown() = nm.allNotifications.mapNotNull { NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it) }
            .flatMap { s -> s.messages.map { it.text.toString() } }
        // The first action with [title] on any posted notification, as its PendingIntent.
        fun action(title: String) = nm.allNotifications.flatMap { it.actions?.toList().orEmpty() }.first { it.title == title }.actionIntent

        // Only the body of the built envelope is sent; the peer wraps it in an envelope of its
        // own.
        peer.send(Protocol.T_CHAT, chat(n.id, "are you there", peer.id).getJSONObject("body"))
        until(what = "notification") { "are you there" in shown() }
        // The reply intent carries RemoteInput results under KEY_REPLY, as a notification reply
        // fills them in.
        val reply = Intent().also {
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(Notifications.KEY_REPLY).build()), it,
                Bundle().apply { putCharSequence(Notifications.KEY_REPLY, "on my way") })
        }
        action("reply").send(app, 0, reply)
        peer.await(Protocol.T_CHAT) { it.optString("text") == "on my way" }

        peer.send(Protocol.T_CHAT, chat(n.id, "see you", peer.id).getJSONObject("body"))
        until(what = "second notification") { "see you" in shown() }
        // Mark read must clear the notifications and bring the node's unread count to zero.
        action("mark read").send()
        until(what = "cleared") { shown().isEmpty() }
        assertEquals(0, engine.nodeUnreadCount(n.id))

        // quiet hours around now: the message comes in, the notification doesn't
        val m = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        Settings.update { copy(quietFrom = (m + 1380) % 1440, quietTo = (m + 60) % 1440) }
        peer.send(Protocol.T_CHAT, chat(n.id, "hush", peer.id).getJSONObject("body"))
        // The unread count was zero, so reaching one shows the message arrived; only the
        // notification is held back.
        until(what = "quiet message") { engine.nodeUnreadCount(n.id) == 1 }
        assertFalse("hush" in shown())
    }

    @Test
    fun quietHoursRunAcrossMidnight() {
        fun at(h: Int, m: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m) }
        // 22:00 is 1320 and 07:00 is 420; the end is exclusive, so 06:59 is inside and 07:00 is
        // not.
        val night = Prefs(quietFrom = 22 * 60, quietTo = 7 * 60)
        assertTrue(inQuietHours(night, at(23, 30)) && inQuietHours(night, at(6, 59)))
        assertFalse(inQuietHours(night, at(7, 0)) || inQuietHours(night, at(12, 0)))
        // With a start of −1 there are no quiet hours, even at 03:00, before the end.
        assertFalse(inQuietHours(Prefs(quietFrom = -1, quietTo = 7 * 60), at(3, 0)))
    }

    @Test
    fun theWidgetShowsTheRoomsWithTheirBadgesAndACellOpensItsRoom() {
        Settings.init(app); Identity.init(app)
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        // A widget instance is made for SkyWidget with its layout; view() looks up the widget's
        // views anew on each call.
        val id = awm.createWidget(SkyWidget::class.java, R.layout.sky_widget)
        fun view(res: Int): View = awm.getViewFor(id)!!.findViewById<View>(res)!!
        // With no rooms, the empty view shows.
        assertEquals(View.VISIBLE, view(R.id.empty).visibility)

        val engine = Engine.get(app)
        val n = engine.createNode("harbour", persistent = false)
        engine.createNode("lighthouse", persistent = false)
        // With chat off screen, the two messages fed below are counted as unread on harbour.
        engine.setChatOnScreen(false)
        // The envelopes go to the engine as bytes from a beacon URL, with no socket involved.
        repeat(2) { engine.onBeaconBytes(chat(n.id, "ahoy $it").toString().toByteArray(), "ws://test/mesh") }
        assertEquals(View.GONE, view(R.id.empty).visibility)
        // Each cell is labelled with the room's name, plus its unread count when it has one; with
        // two rooms, the third cell is hidden.
        assertEquals(listOf("harbour, 2 unread", "lighthouse"), listOf(R.id.cell0, R.id.cell1).map { view(it).contentDescription.toString() })
        assertEquals(View.GONE, view(R.id.cell2).visibility)

        view(R.id.cell0).performClick()
        // Clicking a cell starts an activity carrying the node id as EXTRA_NODE.
        assertEquals(n.id, shadowOf(app).nextStartedActivity.getStringExtra(Notifications.EXTRA_NODE))
    }

    @Test
    fun anUpdateOfferedByTheBeaconIsFoundAndDownloaded() {
        // These bytes are what the installer must be offered at the end.
        val build = File(app.filesDir, "constellations-v126.apk").apply { writeBytes(byteArrayOf(1, 2, 6)) }
        beaconUp(update = "v126" to build)
        val ui = launch()
        ui.tap("⚙"); ui.tap("about"); ui.tap("updates")
        until(what = "update found") { Updates.state.value is Updates.State.Available }
        ui.idle()
        assertTrue(ui.has("download v126"))
        ui.tap("updates")
        var install: Intent? = null
        // nextStartedActivity removes each intent it returns, so the first ACTION_VIEW seen is
        // kept across polls and other started activities are passed over.
        until(what = "installer") { install = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: install; install != null }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The APK is offered through the app's content provider, and reading the content URI must
        // give back the served file's bytes.
        assertEquals("space.constellations.files", install!!.data!!.authority)
        assertArrayEquals(build.readBytes(), app.contentResolver.openInputStream(install!!.data!!)!!.readBytes())
    }

    @Test
    fun bootInOnlineModeStartsTheServiceAndQuitStopsIt() {
        Settings.init(app)
        // With Settings as initialised, a boot broadcast starts ConstellationService.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ConstellationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // local mode waits for the app
        Settings.update { copy(net = NetMode.LOCAL) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        // In LOCAL mode a boot starts no service.
        assertEquals(null, shadowOf(app).nextStartedService)

        Settings.update { copy(net = NetMode.ONLINE, beacons = emptyList()) }
        val ui = launch()
        val engine = Engine.get(app).apply { start() }
        ui.tap("⚙"); ui.tap("about"); ui.tap("quit")
        // Quit stops the service and the engine, and finishes the activity.
        assertEquals(ConstellationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(engine.running)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notesShowOnceAndWhatsNewOncePerNewTag() {
        var ui = launch()
        // A first launch shows the empty list and the welcome note; ok and got it dismiss the two
        // notes.
        assertTrue(ui.has("no constellations yet") && ui.has("welcome"))
        ui.tap("ok")
        ui.tap("got it")
        assertFalse(ui.has("welcome") || ui.has("how it reaches people"))
        // a fresh install has nothing new to tell
        ui = launch()
        assertFalse(ui.has("what's new") || ui.has("welcome"))
        // after an update from v124: once
        Settings.update { copy(lastSeenTag = "v124") }
        ui = launch()
        assertTrue(ui.has("what's new") && ui.has("v125"))
        ui.tap("ok")
        // Dismissing stores v125 as lastSeenTag, which keeps the next launch from showing the
        // notes again.
        assertEquals("v125", Settings.flow.value.lastSeenTag)
        assertFalse(launch().has("what's new"))
    }
}
