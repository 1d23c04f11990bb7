/*
 * Adapts the delete callback into a no-argument function that forwards each call.
 */
package space.constellations.ui

internal class DeleteAction(
    private val onDelete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDelete()
    }
}
