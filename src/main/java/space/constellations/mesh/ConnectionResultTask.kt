package space.constellations.mesh

import kotlinx.coroutines.delay

/**
 * Waits 1200 ms, then syncs every subscription, and only then offers carried drops to this
 * endpoint.
 */
internal suspend fun connectionResult(engine: MeshEngine, endpointId: String) {
    delay(1200)
    engine.syncEverythingSubscribed()
    engine.offerCarriedDrops(endpointId)
}
