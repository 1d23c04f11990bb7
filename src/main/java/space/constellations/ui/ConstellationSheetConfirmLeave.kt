package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Shows the leave-confirmation dialog. */
internal class ConstellationSheetConfirmLeave(
    /** State holder backing the leave-confirmation dialog. */
    private val confirmLeaveState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only sets the flag to true; nothing here clears it again.
        setConstellationSheetConfirmLeave(confirmLeaveState, true)
    }
}
