/*
 * Wraps the onReach callback as a no-argument function and forwards every call to it.
 */
package space.constellations.ui

internal class ReachClick(private val onReach: () -> Unit) : () -> Unit {
    override fun invoke(): Unit = onReach()
}
