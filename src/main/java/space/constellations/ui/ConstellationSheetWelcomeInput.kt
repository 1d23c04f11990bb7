package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Welcome-message input handler; caps the value at 240 chars and stores it in welcomeState. */
internal class ConstellationSheetWelcomeInput(
    /** State holder for the welcome-message draft (240-char cap). */
    private val welcomeState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Truncates rather than rejects: a 300-char input keeps only its first 240 chars.
        setConstellationSheetWelcome(welcomeState, value.take(240))
    }
}
