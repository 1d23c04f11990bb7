package space.constellations.ui

/**
 * Forwards to onDismiss on every call and keeps no state of its own.
 */
private class DismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDismiss()
}
