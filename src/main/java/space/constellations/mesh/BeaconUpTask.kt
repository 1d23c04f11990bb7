package space.constellations.mesh

/**
 * Forwards url straight to engine.onBeaconUp and adds no work.
 */
private suspend fun beaconUp(engine: MeshEngine, url: String) {
    engine.onBeaconUp(url)
}
