package space.constellations.ui

/** Retain-days option handler; applies the retention period in days. */
internal class ConstellationSheetRetainDays(
    /** Callback that applies the retain-days value. */
    private val onSetRetainDays: (Int) -> Unit,
    /** The retention period, in days. */
    private val days: Int
) : () -> Unit {
    override fun invoke() {
        // Forwards days as given; zero or negative values pass through unchecked.
        onSetRetainDays(days)
    }
}
