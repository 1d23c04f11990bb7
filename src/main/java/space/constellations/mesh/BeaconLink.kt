package space.constellations.mesh

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * One persistent WebSocket connection out to a beacon. Frames are passed
 * on as raw bytes; the connection reconnects with backoff until stopped.
 */
class BeaconLink(
    val url: String,
    private val onUp: () -> Unit,
    private val onDown: () -> Unit,
    private val onBytes: (ByteArray) -> Unit
) {
    private val tag = "BeaconLink"
    private val http = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Reconnects run on the main looper. stop() and kick() clear every pending task on this
     * private handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    /**
     * These flags are written from OkHttp callback threads and read by callers.
     */
    @Volatile private var connected = false
    @Volatile private var closed = false
    /**
     * Retry waits run 1, 2, 4, 8, 16, 30, 30… seconds, and reset to 1 s on open or kick().
     */
    private var backoffMs = 1_000L
    /** Bumped by each connect() and kick(), so a replaced socket's close or failure schedules nothing. */
    @Volatile private var socketGen = 0

    fun isUp(): Boolean = connected

    fun start() { closed = false; connect() }

    fun stop() {
        closed = true
        connected = false
        main.removeCallbacksAndMessages(null)
        runCatching { ws?.close(1000, "bye") }
        ws = null
    }

    fun send(bytes: ByteArray) {
        if (connected) runCatching { ws?.send(bytes.toByteString()) }
    }

    /** Reconnects right away with reset backoff; no-op if stopped or already connected. */
    fun kick() {
        if (closed || connected) return
        main.removeCallbacksAndMessages(null)   // drop any scheduled backoff retry
        backoffMs = 1_000L
        socketGen++                             // its cancel below then schedules no retry
        runCatching { ws?.cancel() }            // drop the stale socket first
        main.post { connect() }                 // connect on the main thread
    }

    private fun connect() {
        if (closed) return
        val httpUrl = when {
            url.startsWith("ws://") -> "http://" + url.substring(5)
            url.startsWith("wss://") -> "https://" + url.substring(6)
            url.startsWith("http://") || url.startsWith("https://") -> url
            else -> "http://$url"
        }
        // An invalid URL is logged instead of thrown.
        val req = runCatching { Request.Builder().url(httpUrl).build() }.getOrNull() ?: run {
            Log.w(tag, "bad beacon url: $url")
            return                                     // no retry
        }
        val gen = ++socketGen
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // This is set before onUp so that isUp() already returns true inside it.
                connected = true
                backoffMs = 1_000L
                Log.i(tag, "beacon connected: $url")
                onUp()
            }

            // Listener callbacks, including onBytes, onUp and onDown, run on OkHttp's threads, not
            // the main thread.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                onBytes(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames are passed on as UTF-8 bytes.
                onBytes(text.toByteArray(Charsets.UTF_8))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (gen != socketGen) return
                connected = false
                Log.d(tag, "beacon failure: ${t.message}")
                onDown()
                scheduleReconnect()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the peer's close completes the handshake so onClosed fires, which
                // schedules the retry.
                runCatching { webSocket.close(1000, null) }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (gen != socketGen) return
                connected = false
                onDown()
                scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        if (closed) return
        // The current delay is used now, and the doubled one applies to the next failure.
        val wait = backoffMs
        backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        main.postDelayed({ connect() }, wait)
    }
}

/** The beacon's HTTP root for its files (`beacon.json`, `update.json`): ws → http, wss → https, no path. */
fun httpBaseOf(url: String): String =
    (if (url.startsWith("wss://") || url.startsWith("https://")) "https://" else "http://") +
        url.substringAfter("://").substringBefore("/")
