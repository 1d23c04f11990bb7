/*
 * Stand-in for Google's Nearby Connections, which no registry serves: only the calls the engine
 * makes, over a plain in-process medium (connection/Medium.kt) instead of radios.
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Medium

object Nearby {
    /** A new client on the process-wide medium; each one is a device of its own. */
    @JvmStatic fun getConnectionsClient(context: Context): ConnectionsClient = Medium.Client()
}
