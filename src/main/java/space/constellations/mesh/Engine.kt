package space.constellations.mesh

import android.content.Context

/** The one engine of the process. */
object Engine {
    @Volatile private var engine: MeshEngine? = null

    fun get(ctx: Context): MeshEngine =
        engine ?: synchronized(this) { engine ?: MeshEngine(ctx.applicationContext).also { engine = it } }
}
