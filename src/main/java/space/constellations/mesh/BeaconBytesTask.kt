/*
 * A suspending wrapper that passes the received beacon bytes and their url to the engine.
 */
package space.constellations.mesh

internal suspend fun beaconBytes(engine: MeshEngine, bytes: ByteArray, url: String) {
    engine.onBeaconBytes(bytes, url)
}
