/*
 * Stand-in for Google's Nearby Connections (see Nearby.kt): a medium instead of radios. A client
 * advertising a service id is found by the clients discovering it; a connection request reaches
 * both sides' lifecycle callbacks, and once both accept, both get a successful result; BYTES
 * payloads reach the other side's payload callback. Every callback runs on the main looper, as the
 * real one's do.
 *
 * The medium is process-wide. With -Dnearby.span=<name> (run.sh sets it) it also spans the
 * processes of this machine that name the same span, as a radio spans a room: each advertiser
 * writes a file named by its endpoint id into java.io.tmpdir/<name> with its loopback port, service
 * id and name; the others read that directory and dial 127.0.0.1. A device of another process is a
 * Client of this one with a [Wire]: what would reach it goes down the socket, and what comes up the
 * socket is played by it on the main looper. A process that stops is lost to the others: its files
 * go, its sockets close.
 */
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

internal object Medium {
    private val clients = CopyOnWriteArrayList<Client>()
    private var nextId = 1
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private fun post(block: () -> Unit) { main.post(block) }
    private fun done(): Task<Void> = Tasks.forResult(null)
    private fun failed(why: String): Task<Void> = Tasks.forException(IllegalStateException(why))

    /** Both ends of a connection, and whether each has accepted. */
    private class Link(val a: Client, val b: Client) {
        var aAccepted: PayloadCallback? = null
        var bAccepted: PayloadCallback? = null
        var connected = false
        fun other(c: Client) = if (c === a) b else a
    }
    private val links = CopyOnWriteArrayList<Link>()

    // ── across processes (nearby.span only) ──

    /** The rendezvous directory, or null when the medium stays in this process (tests). */
    private val span = System.getProperty("nearby.span")?.let { File(System.getProperty("java.io.tmpdir"), it).apply { mkdirs() } }
    private val pid = ProcessHandle.current().pid()
    private val loopback = InetAddress.getByName("127.0.0.1")
    /** An advertiser of another process, as its file tells. */
    private class Ad(val port: Int, val serviceId: String, val name: String)
    private val ads = ConcurrentHashMap<String, Ad>()
    private val noLifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo) = Unit
        override fun onConnectionResult(endpointId: String, resolution: ConnectionResolution) = Unit
        override fun onDisconnected(endpointId: String) = Unit
    }
    private val noPayloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) = Unit
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) = Unit
    }

    /** This process's port: answers dials, and reads the directory every 300 ms. Started on first use. */
    private val port by lazy {
        val server = ServerSocket(0, 50, loopback)
        thread(isDaemon = true) { while (true) server.accept().let { s -> thread(isDaemon = true) { answer(Wire(s)) } } }
        thread(isDaemon = true) { while (true) { scan(); Thread.sleep(300) } }
        server.localPort
    }

    /** A dial from another process: `from`, `to` and the name `from` asks with come first. */
    private fun answer(w: Wire) {
        val (from, to, name) = runCatching { String(w.read().second).split('\n') }.getOrNull()?.takeIf { it.size == 3 } ?: return w.close()
        val far = Client(from, w)
        post { if (!far.requestConnection(name, to, noLifecycle).isSuccessful) w.close() }
        w.listen(far, to)
    }

    /** Endpoints found and lost in the directory; files of processes that are gone are cleared. */
    private fun scan() {
        val now = span!!.listFiles().orEmpty().filter { !it.name.endsWith(".tmp") && !it.name.endsWith("-$pid") }.mapNotNull { f ->
            val alive = f.name.substringAfterLast('-').toLongOrNull()?.let { ProcessHandle.of(it).isPresent } == true
            if (!alive) { f.delete(); return@mapNotNull null }
            runCatching { f.readLines().let { (p, s, n) -> f.name to Ad(p.toInt(), s, n) } }.getOrNull()
        }.toMap()
        now.forEach { (id, ad) -> if (ads.putIfAbsent(id, ad) == null) post { clients.forEach { it.found(id, ad.serviceId, ad.name) } } }
        (ads.keys - now.keys).forEach { id -> ads.remove(id); post { clients.forEach { it.lost(id) } } }
    }

    /** A loopback socket to a device of another process; frames are a kind and bytes. */
    internal class Wire(private val socket: Socket) {
        private val input = DataInputStream(socket.getInputStream().buffered())
        private val output = DataOutputStream(socket.getOutputStream().buffered())

        fun send(kind: String, bytes: ByteArray = ByteArray(0)) = synchronized(this) {
            runCatching { output.writeUTF(kind); output.writeInt(bytes.size); output.write(bytes); output.flush() }
        }

        fun read(): Pair<String, ByteArray> = input.readUTF() to ByteArray(input.readInt()).also { input.readFully(it) }

        /** Plays what comes up the socket as [far] doing it to [near], until the socket ends: then [far] is gone. */
        fun listen(far: Client, near: String) {
            runCatching {
                while (true) {
                    val (kind, bytes) = read()
                    post { if (kind == "accept") far.acceptConnection(near, noPayloads) else far.sendPayload(near, Payload.fromBytes(bytes)) }
                }
            }
            close()
            post { far.disconnectFromEndpoint(near) }
        }

        fun close() { runCatching { socket.close() } }
    }

    /** A device on the medium; one with a [wire] is a device of another process, as this one sees it. */
    class Client internal constructor(
        /** How other devices see this one. */
        val endpointId: String = synchronized(Medium) { "ep%04d".format(nextId++) } + (if (span != null) "-$pid" else ""),
        private val wire: Wire? = null,
    ) : ConnectionsClient {
        private var advertising: Pair<String, ConnectionLifecycleCallback>? = null
        private var advertisedName = ""
        private var discovering: Pair<String, EndpointDiscoveryCallback>? = null
        private val lifecycle = HashMap<String, ConnectionLifecycleCallback>()
        private val adFile get() = span?.let { File(it, endpointId) }

        init { if (wire == null) clients += this }

        override fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
            advertising = serviceId to callback; advertisedName = name
            clients.filter { it !== this }.forEach { it.found(endpointId, serviceId, name) }
            adFile?.let { f -> File(f.path + ".tmp").apply { writeText("$port\n$serviceId\n$name\n"); renameTo(f) }; f.deleteOnExit() }
            return done()
        }

        override fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
            discovering = serviceId to callback
            clients.filter { it !== this && it.advertising?.first == serviceId }.forEach { found(it.endpointId, serviceId, it.advertisedName) }
            // (asking for the port starts this process's reading of the directory)
            if (span != null && port > 0) ads.forEach { (id, ad) -> found(id, ad.serviceId, ad.name) }
            return done()
        }

        internal fun found(id: String, serviceId: String, name: String) {
            val (sid, cb) = discovering?.takeIf { it.first == serviceId } ?: return
            post { cb.onEndpointFound(id, DiscoveredEndpointInfo(sid, name)) }
        }

        /** The device [endpointId] of another process, dialled, with [name] this one asks with. */
        private fun dial(endpointId: String, name: String): Client? {
            val ad = ads[endpointId]?.takeIf { wire == null } ?: return null
            val w = runCatching { Wire(Socket(loopback, ad.port)) }.getOrNull() ?: return null
            w.send("hello", "${this.endpointId}\n$endpointId\n$name".toByteArray())
            return Client(endpointId, w).also { far ->
                far.advertising = ad.serviceId to noLifecycle; far.advertisedName = ad.name
                thread(isDaemon = true) { w.listen(far, this.endpointId) }
            }
        }

        override fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
            if (linkTo(endpointId) != null) return failed("already connected")
            val other = clients.firstOrNull { it.endpointId == endpointId && it.advertising != null } ?: dial(endpointId, name)
                ?: return failed("no such endpoint")
            links += Link(this, other)
            lifecycle[endpointId] = callback
            other.lifecycle[this.endpointId] = other.advertising!!.second
            val digits = "%04d".format((this.endpointId + endpointId).hashCode().mod(10000))
            post { callback.onConnectionInitiated(endpointId, ConnectionInfo(other.advertisedName, digits, false)) }
            post { other.lifecycle[this.endpointId]?.onConnectionInitiated(this.endpointId, ConnectionInfo(name, digits, true)) }
            return done()
        }

        private fun linkTo(endpointId: String) = links.firstOrNull { (it.a === this && it.b.endpointId == endpointId) || (it.b === this && it.a.endpointId == endpointId) }

        override fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> {
            val l = linkTo(endpointId) ?: return failed("no pending connection")
            if (l.a === this) l.aAccepted = callback else l.bAccepted = callback
            l.other(this).wire?.send("accept")
            if (l.aAccepted != null && l.bAccepted != null && !l.connected) {
                l.connected = true
                val ok = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
                post { l.a.lifecycle[l.b.endpointId]?.onConnectionResult(l.b.endpointId, ok) }
                post { l.b.lifecycle[l.a.endpointId]?.onConnectionResult(l.a.endpointId, ok) }
            }
            return done()
        }

        override fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
            val l = linkTo(endpointId)?.takeIf { it.connected } ?: return failed("not connected")
            val cb = if (l.a === this) l.bAccepted else l.aAccepted
            l.other(this).wire?.send("bytes", payload.asBytes()) ?: post { cb?.onPayloadReceived(this.endpointId, payload) }
            return done()
        }

        override fun disconnectFromEndpoint(endpointId: String) {
            val l = linkTo(endpointId) ?: return
            links -= l
            val other = l.other(this)
            other.wire?.close()
            lifecycle.remove(endpointId)
            val cb = other.lifecycle.remove(this.endpointId)
            if (l.connected) post { cb?.onDisconnected(this.endpointId) }
        }

        override fun stopAdvertising() {
            advertising = null; adFile?.delete()
            clients.filter { it !== this }.forEach { it.lost(endpointId) }
        }

        internal fun lost(id: String) { discovering?.second?.let { cb -> post { cb.onEndpointLost(id) } } }

        override fun stopDiscovery() { discovering = null }

        override fun stopAllEndpoints() {
            links.filter { it.a === this || it.b === this }.forEach { disconnectFromEndpoint(it.other(this).endpointId) }
        }
    }
}
