/*
 * Wraps the onQuit callback as a no-argument function and forwards every call to it.
 */
package space.constellations.ui

internal class QuitClick(private val onQuit: () -> Unit) : () -> Unit {
    override fun invoke(): Unit = onQuit()
}
