package space.constellations.mesh

/**
 * Delegates to engine.recompute with no extra checks or state.
 */
private suspend fun beaconRecompute(engine: MeshEngine) {
    engine.recompute()
}
