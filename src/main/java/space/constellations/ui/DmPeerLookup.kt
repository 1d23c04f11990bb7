package space.constellations.ui

import space.constellations.mesh.MeshEngine

/** Looks up the DM peer for a room id. */
class DmPeerLookup(private val engine: MeshEngine) : (String) -> String? {
    /**
     * Each call asks the engine afresh; nothing is cached here.
     */
    override operator fun invoke(it: String) = engine.dmPeer(it)
}
