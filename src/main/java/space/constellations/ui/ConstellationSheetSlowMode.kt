package space.constellations.ui

/** Slow-mode option handler; applies the selected interval. */
internal class ConstellationSheetSlowMode(
    /** Callback that applies the chosen interval. */
    private val onSetSlowMode: (Int) -> Unit,
    /** The interval, in seconds. */
    private val seconds: Int
) : () -> Unit {
    override fun invoke() {
        // Forwards seconds unchanged; zero or negative values reach onSetSlowMode as given.
        onSetSlowMode(seconds)
    }
}
