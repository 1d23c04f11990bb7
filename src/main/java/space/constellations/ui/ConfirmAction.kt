/*
 * Wraps a callback as a no-argument function and forwards each invoke to it unchanged.
 */
package space.constellations.ui

internal class ConfirmAction(private val onConfirm: () -> Unit) : () -> Unit {
    override fun invoke() = onConfirm()
}
