package space.constellations.mesh

import kotlinx.coroutines.flow.FlowCollector

/** On every prefs emission while running: apply network settings, rebuild chat, prune media. */
internal class StartCollector(val engine: MeshEngine) : FlowCollector<Prefs> {
    override suspend fun emit(value: Prefs) {
        // Emissions arriving while the engine is stopped are ignored, not replayed.
        if (engine.running) {
            // Runs in order: network settings, then chat rebuild, then media pruning.
            engine.applyNet(value)
            engine.recomputeChat()
            engine.pruneMedia()
        }
    }
}
