/*
 * Robolectric tests of the app's first start on a fresh device. They cover the empty sky, the
 * nearby-permission gate in local mode, the crash screen shown when a crash report is waiting, and
 * a created room and message that survive into a new engine. `fresh` resets the device before each
 * test, and `launch` brings MainActivity up and returns a `Ui` that drives its Compose tree. The
 * crash test reads plain Android views instead, because that screen is not read through Compose
 * semantics here.
 */
package space.constellations

import android.Manifest
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.constellations.mesh.Engine
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.NetMode
import space.constellations.mesh.Settings
import space.constellations.mesh.textChannelOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts from a reset device, so nothing carries over from earlier tests.
     */
    @Before fun fresh() = Fresh.device()

    /**
     * Builds the activity through create, start and resume, then runs 300 ms of main-looper work
     * before the screen is read.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().let { Ui(it).apply { idle(300) } }

    @Test
    fun launcherShowsTheSky() {
        val ui = launch()
        // On a device with no rooms, the sky shows its empty text.
        assertTrue(ui.texts().toString(), ui.has("no constellations yet"))
        // nothing failed on the way up
        assertNull(CrashLog.read(app))
    }

    @Test
    fun localModeWithoutNearbyPermissionsShowsTheGate() {
        // Local mode needs the nearby permissions, which Robolectric does not grant by default.
        Settings.init(app); Settings.update { copy(net = NetMode.LOCAL) }
        // The controller is kept so that its lifecycle can be stepped after the permissions are
        // granted.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ui = Ui(screen.get()).apply { idle(300) }
        assertTrue(ui.texts().toString(), ui.has("Nearby devices") && ui.has("continue"))
        // granted: the gate gives way to the sky, also on coming back from the app's settings page
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.NEARBY_WIFI_DEVICES)
        // Pause, stop, restart and resume, as when the user comes back from the settings page.
        screen.pause().stop().restart().resume(); ui.idle(300)
        assertTrue(ui.texts().toString(), ui.has("no constellations yet"))
        // A new launch with the permissions already held goes straight to the sky.
        assertTrue(launch().has("no constellations yet"))
    }

    @Test
    fun waitingCrashReportShowsTheCrashScreen() {
        // Records a crash report before any screen starts.
        CrashLog.note(app, "v125", "test failure", IllegalStateException("boom"))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Walks plain views depth-first and collects each TextView's text.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        val shown = texts(a.window.decorView)
        // safe mode makes no engine, not even when the screen starts
        assertNull(Engine::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(null))
        assertTrue(shown.toString(), "constellations crashed" in shown && shown.any { "boom" in it })
        // "continue" clears the report, so the next start is normal
        fun button(v: View, label: String): View? = when {
            v is TextView && v.text.toString() == label -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { button(v.getChildAt(it), label) }
            else -> null
        }
        // The `!!` fails the test when no such button is shown.
        button(a.window.decorView, "continue")!!.performClick()
        assertNull(CrashLog.read(app))
    }

    @Test
    fun createdConstellationAndMessageSurviveANewEngine() {
        val ui = launch()
        // The new room opens on creation, so the next field typed into is its message box.
        ui.tap("+ new"); ui.type("harbour"); ui.tap("create")
        ui.type("hello there"); ui.tap("send")
        assertTrue(ui.texts().toString(), ui.has("hello there"))

        // A second engine built straight from the application sees only what the first one stored.
        val again = MeshEngine(app)
        val s = again.state.value
        // `single` fails when no room, or more than one, is named "harbour".
        val node = s.nodes.single { it.name == "harbour" }
        assertTrue(node.id in s.subscribed)
        assertEquals(textChannelOf(node.id), s.channelId)
        assertEquals(listOf("hello there"), s.messages.map { it.text })
        // the owner still holds the room's signed record and when it joined
        assertTrue(node.id in again.nodeEnvs && node.id in again.joinedAt)
    }
}
