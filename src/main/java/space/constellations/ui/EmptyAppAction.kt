/*
 * A shared no-op callback for places that need a () -> Unit.
 */
package space.constellations.ui

internal object EmptyAppAction : () -> Unit {
    override fun invoke() {}
}
