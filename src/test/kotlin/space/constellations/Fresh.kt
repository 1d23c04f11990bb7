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

    fun device() {
        (Engine::class.java.getDeclaredField("engine").apply { isAccessible = true }.get(null) as? space.constellations.mesh.MeshEngine)?.stop()
        set(Engine::class.java, "engine", null)
        set(Settings::class.java, "sp", null)
        Settings.update { Prefs() }
        listOf("priv", "seedBytes").forEach { set(Identity::class.java, it, null) }
        listOf("publicKeyB64", "deviceId").forEach { set(Identity::class.java, it, "") }
    }
}
