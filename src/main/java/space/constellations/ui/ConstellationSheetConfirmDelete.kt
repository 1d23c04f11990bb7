package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Shows the delete-confirmation dialog. */
internal class ConstellationSheetConfirmDelete(
    /** State holder backing the delete-confirmation dialog. */
    private val confirmDeleteState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only raises the flag; this handler performs no deletion itself.
        setConstellationSheetConfirmDelete(confirmDeleteState, true)
    }
}
