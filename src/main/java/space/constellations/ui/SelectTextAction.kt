/*
 * Adapts the select-text callback into a no-argument function that forwards each call.
 */
package space.constellations.ui

internal class SelectTextAction(
    private val onSelectText: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectText()
    }
}
