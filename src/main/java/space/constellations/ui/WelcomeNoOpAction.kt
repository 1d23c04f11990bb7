package space.constellations.ui

/**
 * Welcome screen callback that intentionally does nothing.
 */
@Suppress("FunctionNaming")
internal object WelcomeNoOpAction : () -> Unit {
    /**
     * Empty on purpose; one shared instance serves every caller.
     */
    override fun invoke() {}
}
