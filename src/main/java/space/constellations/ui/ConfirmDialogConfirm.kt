package space.constellations.ui

/** Tap handler for ConfirmDialog's confirm button; calls onConfirm. */
internal class ConfirmDialogConfirm(
    /** Invoked when the user confirms. */
    private val onConfirm: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // No guard against repeats; each tap calls onConfirm once more.
        onConfirm()
    }
}
