/*
 * Click handler that forwards straight to onTrustNewKey with no arguments.
 */
package space.constellations.ui

internal class ProfileSheetTrustKeyAction(
    private val onTrustNewKey: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onTrustNewKey()
    }
}
