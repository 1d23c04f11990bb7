package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Name input change handler; caps the value at 20 chars and stores it in nameState. */
internal class ConstellationSheetNameInput(
    /** State holder for the name edit box (20-char cap). */
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // take(20) counts UTF-16 chars: a 25-char paste keeps only its first 20.
        setConstellationSheetName(nameState, value.take(20))
    }
}
