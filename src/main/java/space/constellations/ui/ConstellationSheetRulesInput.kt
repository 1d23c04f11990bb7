package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Rules input handler; caps the value at 600 chars and stores it in rulesState. */
internal class ConstellationSheetRulesInput(
    /** State holder for the rules draft (600-char cap). */
    private val rulesState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Truncates rather than rejects: a 700-char paste keeps only its first 600.
        setConstellationSheetRules(rulesState, value.take(600))
    }
}
