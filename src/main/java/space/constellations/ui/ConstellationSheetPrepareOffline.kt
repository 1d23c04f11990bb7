package space.constellations.ui

/** Prepare-offline button handler. */
internal class ConstellationSheetPrepareOffline(
    /** Invoked when the user chooses to prepare for offline use. */
    private val onPrepareOffline: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // No guard against repeats; each tap calls onPrepareOffline once more.
        onPrepareOffline()
    }
}
