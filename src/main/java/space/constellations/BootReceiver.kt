/*
 * Restarts the foreground mesh service after boot or an update of this app, only if saved settings
 * say ONLINE.
 */
package space.constellations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import space.constellations.mesh.NetMode
import space.constellations.mesh.Settings

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val ctx = context.applicationContext
        runCatching {
            // Settings are initialised before its flow is read; any failure is swallowed, leaving
            // the service stopped.
            Settings.init(ctx)
            if (Settings.flow.value.net == NetMode.ONLINE) ConstellationService.start(ctx)
        }
    }
}
