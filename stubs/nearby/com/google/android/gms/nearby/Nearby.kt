/*
 * Stand-in for Google's Nearby Connections, which no registry serves: only the calls the engine
 * makes, over a plain medium (connection/Medium.kt) instead of radios: in-process, and across the
 * processes of this machine that name the same -Dnearby.span (run.sh does).
 */
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.Medium

object Nearby {
    /** A new client on the medium; each one is a device of its own. */
    @JvmStatic fun getConnectionsClient(context: Context): ConnectionsClient = Medium.Client()
}
