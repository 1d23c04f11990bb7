/*
 * Stand-in for Google's Nearby Connections (see Nearby.kt): the client calls the engine makes.
 */
package com.google.android.gms.nearby.connection

import com.google.android.gms.tasks.Task

/**
 * Unlike the real client, this one has no calls such as rejectConnection or cancelPayload.
 */
interface ConnectionsClient {
    fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task<Void>
    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void>
    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void>
    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void>
    fun sendPayload(endpointId: String, payload: Payload): Task<Void>
    fun disconnectFromEndpoint(endpointId: String)
    fun stopAdvertising()
    fun stopDiscovery()
    fun stopAllEndpoints()
}
