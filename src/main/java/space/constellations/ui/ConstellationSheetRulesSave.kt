package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Save-rules handler; commits the rules draft via onSetRules. */
internal class ConstellationSheetRulesSave(
    /** Callback that persists the rules text. */
    private val onSetRules: (String) -> Unit,
    /** State holder for the rules draft to commit. */
    private val rulesState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Reads rulesState when tapped, so edits made after construction are included in the
        // commit.
        onSetRules(getConstellationSheetRules(rulesState))
    }
}
