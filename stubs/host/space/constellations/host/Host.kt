/*
 * Host stand-in: runs the app the way an Android device would, inside Robolectric, and plays the
 * device's part from standard input. It is not a test; README's start command runs it.
 *
 * One command a line:
 *   tap <text> [n] · hold <text> [n] · swipe <text> left|right   a finger where <text> is drawn (the n-th
 *       where it shows more than once), on the topmost window
 *   type <text> · enter      the keyboard: types into the focused field (else the first), its action key
 *   back · wait <ms> · texts · shot <file.png> · link <url> (opens a link, as a browser would)
 *   launch                   the app's icon: opens the app again after back closed it
 *   allow · deny             answers the permission dialog the app opened ("asks: …")
 *   pick [file]              answers the picker with a file (none: cancels)
 *   heard · felt             what the speaker played / what vibrated since last asked
 *   notifications · act <text> <action> [words]   the shade; taps an action of the notification
 *       showing <text>: reply <words>, mark read, hide (swiped away), open (tapped)
 *   widget · widget tap <name>   what the home-screen widget shows; taps a cell
 *   boot                     the boot broadcast, as a restarted phone sends it
 * Input ending ends the run. Started services are created and started, and stopped ones destroyed, as
 * the system would; an activity the app starts is named ("opens: …"). Once the app's screen has
 * finished (quit, back from the sky), it is closed until `launch`. The microphone hears a plain
 * tone, or the WAV file named by -Dhost.mic=<file>. The app's beacons point at the beacon stand-in named by
 * -Dhost.beacon=<url>, else at one started in this process.
 */
package space.constellations.host

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.service.notification.StatusBarNotification
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.app.NotificationCompat
import java.io.File
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowView
import space.constellations.ConstellationService
import space.constellations.MainActivity
import space.constellations.R
import space.constellations.SkyWidget
import space.constellations.beacon.Beacon
import space.constellations.mesh.Settings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [Host.Speaker::class])
class Host {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity: Activity get() = controller.get()
    private val app get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<ConstellationService>? = null
    /** Permission dialogs and pickers the app opened and waits on, oldest first. */
    private val asked = mutableListOf<IntentForResult>()
    /** Times each permission was denied: once denied Android explains, twice it stops asking. */
    private val denials = HashMap<String, Int>()
    /** Seconds of sound the speaker played since `heard` last asked, and its loudest sample. */
    private val heard = DoubleArray(2)
    private val felt = mutableListOf<String>()
    private var pattern: LongArray? = null
    private var widget = 0
    /** The last touch feedback a view was asked for (-1: none), cleared once felt. */
    private val haptic = ShadowView::class.java.getDeclaredField("hapticFeedbackPerformed").apply { isAccessible = true }

    @Test
    fun run() {
        // the app's beacons point at a beacon stand-in: the one named, else one started here
        val url = System.getProperty("host.beacon")
            ?: Beacon(File(System.getProperty("java.io.tmpdir"), "host-beacon-${ProcessHandle.current().pid()}")).start().url
        println("beacon: $url")
        Settings.init(app)
        Settings.update { copy(beacons = listOf(url), beaconUrl = url) }
        System.getProperty("host.name")?.let { app.getSharedPreferences("constellations", 0).edit().putString("name", it).commit() }
        // the home screen holds the app's widget from the start
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(SkyWidget::class.java, R.layout.sky_widget)
        val wav = System.getProperty("host.mic")?.let { wav(File(it)) }
        // asked again at each read: one microphone a recorder, so the sound runs on
        val mics = WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(mics) { mics.getOrPut(rec) { microphone(rec.sampleRate, wav) } } }
        ShadowAudioTrack.addAudioDataListener { _, bytes, format -> hear(bytes, format) }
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
                    "tap" -> at(arg).let { (w, c) -> touch(w, c.x, c.y, 60) }
                    "hold" -> at(arg).let { (w, c) -> touch(w, c.x, c.y, ViewConfiguration.getLongPressTimeout() + 300L) }
                    "swipe" -> {
                        val dir = arg.substringAfterLast(' ')
                        require(dir == "left" || dir == "right") { "swipe <text> left|right" }
                        // across the row the text is on, from the middle of the window
                        val (w, c) = at(arg.substringBeforeLast(' '))
                        touch(w, w.width / 2f, c.y, 200, w.width * if (dir == "left") -0.4f else 0.4f)
                    }
                    "type" -> (focused() ?: fields().firstOrNull() ?: error("no text field"))
                        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(arg))
                    "enter" -> (focused() ?: error("no field has focus")).config[SemanticsActions.OnImeAction].action!!.invoke()
                    "back" -> (activity as ComponentActivity).also { check(!it.isDestroyed) { CLOSED } }.onBackPressedDispatcher.onBackPressed()
                    "link" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                    "launch" -> open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                    "wait" -> { val end = System.currentTimeMillis() + (arg.toLongOrNull() ?: 0L); while (System.currentTimeMillis() < end) step(50) }
                    "texts" -> println("texts: " + if (activity.isDestroyed) CLOSED else texts().joinToString(" | "))
                    "shot" -> println("shot: " + shot(File(arg.ifEmpty { "screen.png" })))
                    "allow", "deny" -> answer(asked.firstOrNull { permissions(it) != null } ?: error("no permission is asked"), cmd == "allow")
                    "pick" -> {
                        val r = asked.firstOrNull { permissions(it) == null } ?: error("no picker is open")
                        asked -= r
                        val f = File(arg).absoluteFile.takeIf { arg.isNotEmpty() }
                        require(f == null || f.isFile) { "no file $f" }
                        shadowOf(activity).receiveResult(r.intent, if (f == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, f?.let { Intent().setData(Uri.fromFile(it)) })
                    }
                    "heard" -> synchronized(heard) { println("heard: %.1f s, loudest sample %d".format(heard[0], heard[1].toInt())); heard.fill(0.0) }
                    "felt" -> { println("felt: " + felt.joinToString(" | ").ifEmpty { "nothing" }); felt.clear() }
                    "notifications" -> shade().ifEmpty { println("notifications: none" + if (posting()) "" else " (the app may not post them)"); emptyList() }
                        .forEach { (sbn, text) -> println("notification: $text [" + sbn.notification.actions.orEmpty().joinToString(" | ") { it.title } + "]") }
                    "act" -> act(arg)
                    "widget" -> widget(arg)
                    "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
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
        while (true) {
            val i = shadowOf(app).nextStartedService ?: break
            if (i.component?.className != ConstellationService::class.java.name) continue
            println("starts: ConstellationService")
            // a service already running only gets the new start, as on a phone
            (service ?: Robolectric.buildService(ConstellationService::class.java, i).create().also { service = it }).startCommand(0, 1)
        }
        // a service the app stops is destroyed, and its foreground notification goes with it
        while (true) {
            val i = shadowOf(app).nextStoppedService ?: break
            if (i.component?.className != ConstellationService::class.java.name) continue
            service?.destroy()?.let { println("stops: ConstellationService") }
            service = null
        }
        // a screen that finished closes, and the dialogs it waited on with it
        if (activity.isFinishing && !activity.isDestroyed) { controller.pause().stop().destroy(); asked.clear() }
        // what the app starts: a dialog or a picker waits for an answer, its own activity (from a
        // widget cell or a notification) gets the intent, anything else is named
        while (true) { val r = shadowOf(activity).nextStartedActivityForResult ?: break; if (r.requestCode >= 0 && r.intent.component?.className != MainActivity::class.java.name) ask(r) }
        while (true) {
            val i = shadowOf(app).nextStartedActivity ?: break
            if (i.component?.className == MainActivity::class.java.name) open(i)
            else if (asked.none { it.intent.filterEquals(i) } && permissions(i) == null) println("opens: ${i.action ?: i.component?.className}")
        }
        // the motor: a new vibration pattern, and the touch feedback each window asked for
        shadowOf(app.getSystemService(Vibrator::class.java)).pattern?.takeIf { it !== pattern }?.let {
            pattern = it; felt += "vibration " + it.joinToString(" ") + " ms"
        }
        windows().map { shadowOf(it.second.view) }.filter { it.lastHapticFeedbackPerformed() >= 0 }.forEach { v ->
            felt += HapticFeedbackConstants::class.java.fields.firstOrNull { it.type == Int::class.java && it.getInt(null) == v.lastHapticFeedbackPerformed() }?.name?.lowercase() ?: "haptic"
            haptic.setInt(v, -1)
        }
    }

    /** Opens the app's screen with [i] (launcher, link, widget cell, notification): the one showing gets it, else a new one starts. */
    private fun open(i: Intent) {
        if (!activity.isDestroyed) return controller.newIntent(i).let {}
        controller = Robolectric.buildActivity(MainActivity::class.java, i.setClass(app, MainActivity::class.java)).setup()
    }

    private fun posting() = app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    private fun permissions(i: Intent) = i.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
    private fun permissions(r: IntentForResult) = permissions(r.intent)

    /** Says what the app asks for; permissions all denied twice before are refused at once, as Android does. */
    private fun ask(r: IntentForResult) {
        val p = permissions(r)
        val names = p?.joinToString { it.substringAfterLast('.') }
        asked += r
        if (p != null && p.all { (denials[it] ?: 0) >= 2 }) { println("asks: $names (denied twice before: Android says no)"); answer(r, false) }
        else println("asks: " + if (p != null) "$names (allow or deny)" else "${r.intent.type ?: "content"} (pick <file>)")
    }

    /** Answers a permission dialog as its user would: [yes] grants all it asks, else denies them. */
    private fun answer(r: IntentForResult, yes: Boolean) {
        val p = permissions(r)!!
        asked -= r
        if (yes) shadowOf(app).grantPermissions(*p) else shadowOf(app).denyPermissions(*p)
        p.forEach {
            denials[it] = if (yes) 0 else (denials[it] ?: 0) + 1
            shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, denials[it] == 1)
        }
        val results = IntArray(p.size) { if (yes) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    }

    private fun root(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    /** The app's windows, topmost first (a dialog over the activity), each with its Compose root. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<Pair<View, ViewRootForTest>> {
        val g = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = (g.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(g) as List<View>).toList()
        return views.reversed().mapNotNull { v -> root(v)?.let { v to it } }
    }

    /** What each window shows, topmost first. Robolectric draws no frames, so the layout a frame would run is asked for first. */
    private fun shown(): List<Pair<View, SemanticsNode>> {
        check(!activity.isDestroyed) { CLOSED }
        windows().forEach { it.second.view.requestLayout() }
        step(50)
        return windows().flatMap { (w, r) -> r.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false).map { w to it } }
    }
    private fun textOf(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text }

    private fun texts(): List<String> = shown().map { it.second }.mapNotNull { n ->
        textOf(n).takeIf { it.isNotEmpty() } ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" }
    }

    /**
     * Where [arg] is drawn: the nodes showing that text, or a field holding it (else containing it), topmost window first.
     * "<text> <n>" is the n-th of them; else the first that nothing tappable is drawn over (a sheet's scrim).
     */
    private fun find(arg: String): Pair<View, SemanticsNode> {
        val all = shown()
        fun said(n: SemanticsNode) = listOf(textOf(n), n.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty())
        fun showing(t: String) = all.filter { t in said(it.second) }.ifEmpty { all.filter { n -> said(n.second).any { it.contains(t) } } }
        val n = arg.substringAfterLast(' ').toIntOrNull()
        if (n != null && arg.contains(' ') && showing(arg).isEmpty())
            return showing(arg.substringBeforeLast(' ')).getOrNull(n - 1) ?: error("\"${arg.substringBeforeLast(' ')}\" doesn't show $n times")
        val hits = showing(arg).ifEmpty { error("nothing shows \"$arg\"") }
        return hits.firstOrNull { (w, s) ->
            val lineage = { m: SemanticsNode -> generateSequence(m) { it.parent }.map { it.id }.toSet() }
            val mine = lineage(s)
            all.filter { it.first === w }.map { it.second }.dropWhile { it.id != s.id }.drop(1).none { m ->
                m.config.getOrNull(SemanticsActions.OnClick) != null && m.boundsInWindow.contains(s.boundsInWindow.center) &&
                    m.id !in mine && s.id !in lineage(m)
            }
        } ?: hits.first()
    }

    /** The window and the point where [arg] is drawn, its list first scrolled to show it where it lies out of view. */
    private fun at(arg: String): Pair<View, Offset> {
        // a permission dialog covers the screen until it is answered
        check(asked.none { permissions(it) != null }) { "a permission dialog covers the screen: allow or deny" }
        val (w, s) = find(arg)
        val list = generateSequence(s.parent) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
        if (list == null || s.boundsInWindow.height >= s.size.height) return w to s.boundsInWindow.center
        list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, s.positionInWindow.y + s.size.height / 2 - list.boundsInWindow.center.y)
        step(500)
        return find(arg).let { (w2, s2) -> w2 to s2.boundsInWindow.center }
    }

    /** A finger down on window [w] at ([x], [y]) for [ms] of real time (what the pulse pad measures), moving [dx] on the way. */
    private fun touch(w: View, x: Float, y: Float, ms: Long, dx: Float = 0f) {
        val down = SystemClock.uptimeMillis()
        val start = System.currentTimeMillis()
        fun ev(action: Int, f: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y, 0).let { w.dispatchTouchEvent(it); it.recycle() }
        ev(MotionEvent.ACTION_DOWN, 0f)
        for (i in 1..10) {
            do step(16) while (System.currentTimeMillis() < start + ms * i / 10)
            if (dx != 0f) ev(MotionEvent.ACTION_MOVE, i / 10f)
        }
        ev(MotionEvent.ACTION_UP, 1f)
        step(300)
    }

    private fun fields() = shown().map { it.second }.filter { it.config.getOrNull(SemanticsActions.SetText) != null }
    private fun focused() = fields().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }

    /** A microphone at [rate] that hears [wav] (samples, their rate) once, else a plain 440 Hz tone, at a microphone's pace. */
    private fun microphone(rate: Int, wav: Pair<ShortArray, Int>?) = object : ShadowAudioRecord.AudioRecordSource {
        var i = 0L
        override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
            Thread.sleep(n * 1000L / rate)
            for (k in off until off + n) {
                a[k] = if (wav == null) (8000 * sin(2 * PI * 440 * i / rate)).toInt().toShort() else wav.first.getOrElse((i * wav.second / rate).toInt()) { 0 }
                i++
            }
            return n
        }
    }

    /** The first channel of a 16-bit PCM WAV file, and its sample rate. */
    private fun wav(f: File): Pair<ShortArray, Int> {
        val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 1; var rate = 16000; var at = 12
        while (at + 8 <= b.limit()) {
            val id = String(ByteArray(4) { b.get(at + it) }, Charsets.US_ASCII); val len = b.getInt(at + 4)
            if (id == "fmt ") { channels = b.getShort(at + 10).toInt(); rate = b.getInt(at + 12) }
            if (id == "data") return ShortArray(minOf(len, b.limit() - at - 8) / 2 / channels) { b.getShort(at + 8 + it * 2 * channels) } to rate
            at += 8 + len + (len and 1)
        }
        error("no sound in $f")
    }

    /** What the speaker played: 16-bit little-endian samples in [format]. */
    private fun hear(bytes: ByteArray, format: AudioFormat) = synchronized(heard) {
        val s = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        heard[0] += s.remaining().toDouble() / format.channelCount.coerceAtLeast(1) / format.sampleRate.coerceAtLeast(1)
        while (s.hasRemaining()) heard[1] = maxOf(heard[1], abs(s.get().toDouble()))
    }

    /** The shade: each notification shown (none while the app may not post), with its title and lines. */
    private fun shade(): List<Pair<StatusBarNotification, String>> =
        app.getSystemService(NotificationManager::class.java)!!.activeNotifications.filter { posting() }.map { sbn ->
            val n = sbn.notification
            val lines = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
                ?.let { s -> listOfNotNull(s.conversationTitle) + s.messages.map { "${it.person?.name ?: "you"}: ${it.text}" } }
                ?: listOfNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE), n.extras.getCharSequence(Notification.EXTRA_TEXT))
            sbn to lines.joinToString(" · ")
        }.filter { it.second.isNotEmpty() }

    /** Taps the action named in [arg] ("<text> <action> [words]") of the notification showing <text>, as the shade does. */
    private fun act(arg: String) {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        for ((sbn, text) in shade()) {
            val n = sbn.notification
            for (name in n.actions.orEmpty().map { it.title.toString() } + listOf("hide", "open")) {
                val at = arg.indexOf(" $name")
                if (at <= 0 || !text.contains(arg.substring(0, at))) continue
                val words = arg.substring(at + name.length + 1).trim()
                val a = n.actions.orEmpty().firstOrNull { it.title == name }
                val inputs = a?.remoteInputs
                when {
                    // a reply: the typed words go back in the action's intent
                    inputs != null -> a.actionIntent.send(app, 0, Intent().also { i ->
                        RemoteInput.addResultsToIntent(inputs, i, Bundle().apply { inputs.forEach { putCharSequence(it.resultKey, words) } })
                    })
                    a != null -> a.actionIntent.send()
                    name == "hide" -> { nm.cancel(sbn.tag, sbn.id); n.deleteIntent?.send() }
                    else -> { n.contentIntent?.send(); if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) nm.cancel(sbn.tag, sbn.id) }
                }
                return
            }
        }
        error("no notification shows that with that action")
    }

    /** The home screen's widget: what it shows, or `tap <name>` on a cell. */
    private fun widget(arg: String) {
        val awm = shadowOf(AppWidgetManager.getInstance(app))
        fun visible(v: View): List<View> = if (v.visibility != View.VISIBLE) emptyList()
            else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visible(g.getChildAt(it)) } } ?: emptyList())
        val views = visible(awm.getViewFor(widget))
        if (arg.startsWith("tap ")) {
            val name = arg.removePrefix("tap ").trim()
            views.firstOrNull { v -> v.contentDescription?.let { it == name || it.startsWith("$name,") } == true }?.performClick()
                ?: error("the widget shows no \"$name\"")
        } else println("widget: " + views.mapNotNull { it.contentDescription ?: (it as? TextView)?.text?.takeIf { t -> t.isNotEmpty() } }.joinToString(" | "))
    }

    private fun shot(f: File): String {
        check(!activity.isDestroyed) { CLOSED }
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        f.absoluteFile.parentFile?.mkdirs()
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return f.absolutePath
    }

    /** The speaker for 16-bit samples written as such (push-to-talk): heard as their bytes, at a speaker's pace. */
    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack

        @Implementation
        fun native_write_short(a: ShortArray, off: Int, n: Int, format: Int, blocking: Boolean): Int {
            val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(a, off, n) }.array()
            if (blocking) Thread.sleep(n * 1000L / track.sampleRate)
            return native_write_byte(b, 0, b.size, format, blocking) / 2
        }

        private var marker = 0

        @Implementation
        fun native_set_marker_pos(pos: Int): Int { marker = pos; return 0 }

        /** A track with a marker reaches it once its samples have played, and says so, as a phone's does. */
        @Implementation
        override fun play() {
            super.play()
            if (marker <= 0) return
            val event = AudioTrack::class.java.getDeclaredMethod("postEventFromNative", Any::class.java, Int::class.java, Int::class.java, Int::class.java, Any::class.java)
                .apply { isAccessible = true }
            Handler(Looper.getMainLooper()).postDelayed({ event.invoke(null, WeakReference(track), 3, 0, 0, null) }, marker * 1000L / track.sampleRate)
        }
    }

    companion object {
        private const val EOF = "\u0000eof"
        private const val CLOSED = "the app is closed (launch opens it)"

        @JvmStatic fun main(args: Array<String>) {
            val r = JUnitCore.runClasses(Host::class.java)
            r.failures.forEach { System.err.println(it.trace) }
            System.exit(if (r.wasSuccessful()) 0 else 1)
        }
    }
}
