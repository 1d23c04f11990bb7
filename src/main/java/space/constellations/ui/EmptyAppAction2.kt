/*
 * A second no-op callback that behaves the same as EmptyAppAction.
 */
package space.constellations.ui

internal object EmptyAppAction2 : () -> Unit {
    override fun invoke() {}
}
