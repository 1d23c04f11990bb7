package space.constellations.ui

/**
 * Adapts Feedback.playPattern to a plain function taking only the pattern list.
 */
internal class HapticPatternPlayer(
    private val ctx: android.content.Context,
) : (List<Int>) -> Unit {
    override fun invoke(pattern: List<Int>) {
        Feedback.playPattern(ctx, pattern)
    }
}
