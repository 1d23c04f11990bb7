package space.constellations.ui

import space.constellations.mesh.HistoryPolicy

/** History option handler; applies the selected policy. */
internal class ConstellationSheetHistoryPolicy(
    /** Callback that applies the chosen policy. */
    private val onSetHistoryPolicy: (HistoryPolicy) -> Unit,
    /** The selected history policy. */
    private val history: HistoryPolicy
) : () -> Unit {
    override fun invoke() {
        // Sends the policy fixed at construction, so each option needs its own instance.
        onSetHistoryPolicy(history)
    }
}
