/*
 * Stand-in for Google's Nearby Connections (see Nearby.kt): the value types and callbacks the
 * engine uses, with the shapes of the real API.
 */
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

/**
 * Value types and callbacks in the real API's shapes; Strategy offers only P2P_CLUSTER, while the
 * real one also has P2P_STAR and P2P_POINT_TO_POINT.
 */
class Strategy private constructor(val name: String) {
    companion object { @JvmField val P2P_CLUSTER = Strategy("P2P_CLUSTER") }
}

class AdvertisingOptions private constructor(val strategy: Strategy) {
    class Builder { private var s = Strategy.P2P_CLUSTER; fun setStrategy(s: Strategy) = apply { this.s = s }; fun build() = AdvertisingOptions(s) }
}

class DiscoveryOptions private constructor(val strategy: Strategy) {
    class Builder { private var s = Strategy.P2P_CLUSTER; fun setStrategy(s: Strategy) = apply { this.s = s }; fun build() = DiscoveryOptions(s) }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_CONNECTION_REJECTED = 8004
}

class DiscoveredEndpointInfo(val serviceId: String, val endpointName: String)

class ConnectionInfo(val endpointName: String, val authenticationDigits: String, val isIncomingConnection: Boolean)

class ConnectionResolution(val status: Status)

/** A payload; only BYTES payloads are carried. */
class Payload private constructor(val id: Long, private val bytes: ByteArray) {
    val type: Int get() = Type.BYTES
    fun asBytes(): ByteArray = bytes

    object Type { const val BYTES = 1 }

    companion object {
        private var next = 1L
        @JvmStatic fun fromBytes(bytes: ByteArray): Payload = synchronized(this) { Payload(next++, bytes) }
    }
}

class PayloadTransferUpdate(val payloadId: Long, val status: Int, val totalBytes: Long, val bytesTransferred: Long) {
    /**
     * Only SUCCESS here; the real class also defines FAILURE, IN_PROGRESS and CANCELED.
     */
    object Status { const val SUCCESS = 1 }
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, connectionInfo: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, resolution: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
