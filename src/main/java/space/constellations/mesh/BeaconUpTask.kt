package space.constellations.mesh

/**
 * A suspending wrapper that tells the engine the beacon at url is up.
 */
internal suspend fun beaconUp(engine: MeshEngine, url: String) {
    engine.onBeaconUp(url)
}
