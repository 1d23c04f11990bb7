package space.constellations.ui

/**
 * Binds e so a no-argument click handler can report it.
 */
internal class ReactSecondAction(
    private val onReact: (String) -> Unit,
    private val e: String,
) : () -> Unit {
    override fun invoke() {
        onReact(e)
    }
}
