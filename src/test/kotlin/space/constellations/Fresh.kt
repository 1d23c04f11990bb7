package space.constellations

import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.Prefs
import space.constellations.mesh.Settings

/**
 * Robolectric gives each test a new application but keeps the process-wide objects; this puts
 * them back to a fresh install's state, as a new process would have them.
 */
object Fresh {
    private fun set(owner: Class<*>, field: String, value: Any?) =
        owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    /** A fresh device whose beacons point at a new beacon stand-in on a free port. */
    fun online(app: android.content.Context): space.constellations.beacon.Beacon {
        device()
        val b = space.constellations.beacon.Beacon(java.io.File(app.filesDir, "beacon")).start()
        Settings.init(app); Identity.init(app)
        Settings.update { copy(beacons = listOf(b.url)) }
        return b
    }

    fun device() {
        freshComposeDispatcher()
        (Engine::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(null) as? space.constellations.mesh.MeshEngine)?.stop()
        set(Engine::class.java, "engine", null)
        set(Settings::class.java, "sp", null)
        Settings.update { Prefs() }
        listOf("priv", "seedBytes").forEach { set(Identity::class.java, it, null) }
        listOf("publicKeyB64", "deviceId").forEach { set(Identity::class.java, it, "") }
        // beacons point at a closed port here, so no test can dial the address the code names
        Settings.init(org.robolectric.RuntimeEnvironment.getApplication())
        Settings.update { copy(beaconUrl = "ws://127.0.0.1:1/mesh", beacons = listOf("ws://127.0.0.1:1/mesh")) }
    }

    /**
     * Compose keeps one main dispatcher, holding a Choreographer, for the whole JVM; Robolectric gives
     * each test a new Choreographer and drops what was posted to the old one. The dispatcher is
     * pointed at the current one, so screens keep recomposing in later tests.
     */
    private fun freshComposeDispatcher() {
        fun set(o: Any, field: String, v: Any?) = o.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(o, v)
        val d = androidx.compose.ui.platform.AndroidUiDispatcher.Main[kotlin.coroutines.ContinuationInterceptor]
            as androidx.compose.ui.platform.AndroidUiDispatcher
        set(d, "choreographer", android.view.Choreographer.getInstance())
        set(d.frameClock, "choreographer", android.view.Choreographer.getInstance())
        set(d, "scheduledTrampolineDispatch", false); set(d, "scheduledFrameDispatch", false)
    }
}
