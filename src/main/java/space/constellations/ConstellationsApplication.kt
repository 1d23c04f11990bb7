/*
 * Installs the crash logger under tag "v125" as the app process starts.
 */
package space.constellations

import android.app.Application

class ConstellationsApplication : Application() {
  override fun onCreate() { super.onCreate(); CrashLog.install(this, "v125") }
}
