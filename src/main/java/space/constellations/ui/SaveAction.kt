/*
 * Adapts the save callback into a no-argument function that forwards each call.
 */
package space.constellations.ui

internal class SaveAction(
    private val onSave: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSave()
    }
}
