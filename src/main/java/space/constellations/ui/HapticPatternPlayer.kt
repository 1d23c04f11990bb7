package space.constellations.ui

/**
 * Adapts Feedback.playPattern to a plain function taking only the pattern list; silent with haptics off.
 */
internal class HapticPatternPlayer(
    private val ctx: android.content.Context,
) : (List<Int>) -> Unit {
    override fun invoke(pattern: List<Int>) {
        if (space.constellations.mesh.Settings.flow.value.haptics) Feedback.playPattern(ctx, pattern)
    }
}
