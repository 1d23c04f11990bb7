package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Commits the name draft via onRename. */
internal class ConstellationSheetRename(
    /** Callback that applies the typed name. */
    private val onRename: (String) -> Unit,
    /** State holder for the name draft to commit. */
    private val nameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Commits the draft read at tap time; ConstellationSheetNameInput caps typed names at 20
        // chars.
        onRename(getConstellationSheetName(nameState))
    }
}
