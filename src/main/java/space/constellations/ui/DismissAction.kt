/*
 * Wraps the dismiss callback in a no-argument action that only forwards the call.
 */
package space.constellations.ui

private class DismissAction(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDismiss()
}
