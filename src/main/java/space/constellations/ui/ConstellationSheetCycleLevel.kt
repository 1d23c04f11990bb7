package space.constellations.ui

/** Level handler; runs the cycle-level callback. */
internal class ConstellationSheetCycleLevel(
    /** Callback that cycles the level. */
    private val onCycleLevel: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Holds no level; the cycle order lives entirely in onCycleLevel.
        onCycleLevel()
    }
}
