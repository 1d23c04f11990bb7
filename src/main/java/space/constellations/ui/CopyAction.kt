/*
 * Adapts the copy callback into a no-argument function that forwards each call.
 */
package space.constellations.ui

internal class CopyAction(
    private val onCopy: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCopy()
    }
}
