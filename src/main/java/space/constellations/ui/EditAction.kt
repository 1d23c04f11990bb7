/*
 * Adapts the edit callback into a no-argument function that forwards each call.
 */
package space.constellations.ui

internal class EditAction(
    private val onEdit: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onEdit()
    }
}
