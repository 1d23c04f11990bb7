package space.constellations.mesh

/**
 * A suspending wrapper that asks the engine to recompute.
 */
internal suspend fun beaconRecompute(engine: MeshEngine) {
    engine.recompute()
}
