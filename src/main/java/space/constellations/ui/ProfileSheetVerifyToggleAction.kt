/*
 * Calls onSetVerified with the opposite of the userVerified value captured at construction, so
 * true sends false.
 */
package space.constellations.ui

internal class ProfileSheetVerifyToggleAction(
    private val onSetVerified: (Boolean) -> Unit,
    private val userVerified: Boolean
) : () -> Unit {
    override fun invoke() {
        onSetVerified(!userVerified)
    }
}
