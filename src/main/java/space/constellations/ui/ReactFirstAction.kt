package space.constellations.ui

/**
 * Binds e so a no-argument click handler can report it.
 */
internal class ReactFirstAction(
    private val onReact: (String) -> Unit,
    private val e: String,
) : () -> Unit {
    override fun invoke() {
        onReact(e)
    }
}
