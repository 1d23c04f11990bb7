package space.constellations.ui

/**
 * Binds the emoji so a no-argument click handler can report it.
 */
internal class ReactionChipAction(
    private val onReact: (String) -> Unit,
    private val emoji: String,
) : () -> Unit {
    override fun invoke() {
        onReact(emoji)
    }
}
