/*
 * Wraps the onRestoreIdentity callback as a no-argument function and forwards every call to it.
 */
package space.constellations.ui

internal class RestoreIdentityClick(private val onRestoreIdentity: () -> Unit) : () -> Unit {
    override fun invoke(): Unit = onRestoreIdentity()
}
