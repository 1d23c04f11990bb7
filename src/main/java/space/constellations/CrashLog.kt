package space.constellations

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The crash report file. [install] records an uncaught exception before the process dies; [note]
 * records a caught failure the same way. MainActivity shows a waiting report on the next start.
 */
object CrashLog {
    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "crash.txt")

    /** Chains in front of the current default handler once per process. */
    fun install(ctx: Context, ver: String) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        if (prev is Handler) return
        Thread.setDefaultUncaughtExceptionHandler(Handler(ctx.applicationContext, ver, prev))
    }

    private class Handler(val ctx: Context, val ver: String, val prev: Thread.UncaughtExceptionHandler?) :
        Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching { note(ctx, ver, "uncaught on ${t.name}", e) }
            prev?.uncaughtException(t, e)
        }
    }

    /** The waiting report, or null when there is none. */
    fun read(ctx: Context): String? = runCatching { file(ctx).takeIf { it.exists() }?.readText() }
        .getOrNull()?.takeIf { it.isNotBlank() }

    /** Appends one report: when, build, device, what failed and the stack trace. */
    fun note(ctx: Context, ver: String, what: String, t: Throwable) {
        val trace = StringWriter().also { t.printStackTrace(PrintWriter(it)) }.toString()
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        file(ctx).appendText("$stamp · $ver · ${android.os.Build.MODEL} (API ${android.os.Build.VERSION.SDK_INT})\n$what\n$trace\n")
    }

    fun clear(ctx: Context) { file(ctx).delete() }
}
