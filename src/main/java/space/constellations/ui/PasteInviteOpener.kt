/*
 * Sets the pasteInvite overlay flag; it never clears it.
 */
package space.constellations.ui

class PasteInviteOpener(private val ov: Overlays) : () -> Unit {
    override operator fun invoke() {
        ov.pasteInvite = true
    }
}
