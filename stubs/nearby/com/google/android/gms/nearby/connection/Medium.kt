/*
 * Stand-in for Google's Nearby Connections (see Nearby.kt): a process-wide medium instead of
 * radios. A client advertising a service id is found by the clients discovering it; a connection
 * request reaches both sides' lifecycle callbacks, and once both accept, both get a successful
 * result; BYTES payloads reach the other side's payload callback. Every callback runs on the main
 * looper, as the real one's do.
 */
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArrayList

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

    class Client : ConnectionsClient {
        /** How other devices see this one. */
        val endpointId = synchronized(Medium) { "ep%04d".format(nextId++) }
        private var advertising: Pair<String, ConnectionLifecycleCallback>? = null
        private var advertisedName = ""
        private var discovering: Pair<String, EndpointDiscoveryCallback>? = null
        private val lifecycle = HashMap<String, ConnectionLifecycleCallback>()

        init { clients += this }

        override fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void> {
            advertising = serviceId to callback; advertisedName = name
            clients.filter { it !== this && it.discovering?.first == serviceId }.forEach { it.found(this) }
            return done()
        }

        override fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
            discovering = serviceId to callback
            clients.filter { it !== this && it.advertising?.first == serviceId }.forEach { found(it) }
            return done()
        }

        private fun found(other: Client) {
            val (serviceId, cb) = discovering ?: return
            post { cb.onEndpointFound(other.endpointId, DiscoveredEndpointInfo(serviceId, other.advertisedName)) }
        }

        override fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
            val other = clients.firstOrNull { it.endpointId == endpointId && it.advertising != null } ?: return failed("no such endpoint")
            if (links.any { (it.a === this && it.b === other) || (it.a === other && it.b === this) }) return failed("already connected")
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
            post { cb?.onPayloadReceived(this.endpointId, payload) }
            return done()
        }

        override fun disconnectFromEndpoint(endpointId: String) {
            val l = linkTo(endpointId) ?: return
            links -= l
            val other = l.other(this)
            lifecycle.remove(endpointId)
            val cb = other.lifecycle.remove(this.endpointId)
            if (l.connected) post { cb?.onDisconnected(this.endpointId) }
        }

        override fun stopAdvertising() { advertising = null; clients.filter { it !== this }.forEach { it.lost(this) } }

        private fun lost(other: Client) { discovering?.second?.let { cb -> post { cb.onEndpointLost(other.endpointId) } } }

        override fun stopDiscovery() { discovering = null }

        override fun stopAllEndpoints() {
            links.filter { it.a === this || it.b === this }.forEach { disconnectFromEndpoint(it.other(this).endpointId) }
        }
    }
}
