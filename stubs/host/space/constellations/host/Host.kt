/*
 * Host stand-in: runs the app the way an Android device would, inside Robolectric, and takes the
 * touchscreen's part from standard input. It is not a test; README's start command runs it.
 *
 * One command a line:  tap <text> · type <text> · back · wait <ms> · texts · shot <file.png> ·
 * link <url> (opens a link, as a browser would). Input ending ends the run. Started services are
 * created and started, as the system would. The app's beacons point at the beacon stand-in named
 * by -Dhost.beacon=<url>, else at one started in this process.
 */
package space.constellations.host

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import space.constellations.ConstellationService
import space.constellations.MainActivity
import space.constellations.beacon.Beacon
import space.constellations.mesh.Settings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Host {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: Activity get() = controller.get()

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // the app's beacons point at a beacon stand-in: the one named, else one started here
        val url = System.getProperty("host.beacon")
            ?: Beacon(File(System.getProperty("java.io.tmpdir"), "host-beacon-${ProcessHandle.current().pid()}")).start().url
        println("beacon: $url")
        Settings.init(app)
        Settings.update { copy(beacons = listOf(url), beaconUrl = url) }
        System.getProperty("host.name")?.let { app.getSharedPreferences("constellations", 0).edit().putString("name", it).commit() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = LinkedBlockingQueue<String>()
        Thread { System.`in`.bufferedReader().forEachLine { input.put(it) }; input.put(EOF) }.apply { isDaemon = true; start() }
        while (true) {
            // the device keeps running between commands
            val line = input.poll(50, TimeUnit.MILLISECONDS)
            step(50)
            if (line == null) continue
            if (line === EOF) break
            val cmd = line.substringBefore(' ').trim()
            val arg = line.substringAfter(' ', "").trim()
            runCatching {
                when (cmd) {
                    "tap" -> tap(arg)
                    "type" -> type(arg)
                    "back" -> (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
                    "link" -> controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                    "wait" -> { val end = System.currentTimeMillis() + (arg.toLongOrNull() ?: 0L); while (System.currentTimeMillis() < end) step(50) }
                    "texts" -> println("texts: " + texts().joinToString(" | "))
                    "shot" -> println("shot: " + shot(File(arg.ifEmpty { "screen.png" })))
                    "" -> Unit
                    else -> println("unknown command: $cmd")
                }
            }.onFailure { println("error: ${it.message}") }
            step(100)
            System.out.flush()
        }
    }

    /**
     * Lets [ms] of device time pass and starts any service the app asked for. Tasks run one by one
     * with a cap, so a screen that asks for frame after frame (the map's motion) can't hold time still.
     */
    private fun step(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val until = SystemClock.uptimeMillis() + ms
        var budget = 5000
        while (budget-- > 0) {
            val next = looper.nextScheduledTaskTime
            if (next == Duration.ZERO || next.toMillis() > until) break
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < until) ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()))
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className == ConstellationService::class.java.name)
                Robolectric.buildService(ConstellationService::class.java, i).create().startCommand(0, 1)
        }
    }

    private fun root(v: View = activity.window.decorView): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    /** Robolectric draws no frames, so the layout a frame would run is asked for before reading the screen. */
    private fun nodes(): List<SemanticsNode> {
        root()?.view?.requestLayout()
        step(50)
        return root()?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = false).orEmpty()
    }
    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    private fun texts(): List<String> = nodes().mapNotNull { n ->
        textOf(n).takeIf { it.isNotEmpty() } ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }
    }

    private fun tap(text: String) {
        val n = nodes().firstOrNull { textOf(it) == text } ?: nodes().firstOrNull { textOf(it).contains(text) }
            ?: error("nothing shows \"$text\"")
        var c: SemanticsNode? = n
        while (c != null && c.config.getOrNull(SemanticsActions.OnClick) == null) c = c.parent
        (c ?: error("\"$text\" can't be tapped")).config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** Types into the focused field, else the first one. */
    private fun type(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val f = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.firstOrNull()
            ?: error("no text field")
        f.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }

    private fun shot(f: File): String {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.absolutePath
    }

    companion object {
        private const val EOF = "\u0000eof"

        @JvmStatic fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Host::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
