package space.constellations.ui

/** Tap handler for ConfirmDialog's dismiss button; calls onDismiss. */
internal class ConfirmDialogDismiss(
    /** Invoked when the user dismisses the dialog. */
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Matches () -> Unit, so it can be passed straight as an onClick.
        onDismiss()
    }
}
