package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Save-welcome handler; commits the welcome-message draft via onSetWelcome. */
internal class ConstellationSheetWelcomeSave(
    /** Callback that persists the welcome text. */
    private val onSetWelcome: (String) -> Unit,
    /** State holder for the welcome draft to commit. */
    private val welcomeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Reads welcomeState when tapped, so edits made after construction are included in the
        // commit.
        onSetWelcome(getConstellationSheetWelcome(welcomeState))
    }
}
