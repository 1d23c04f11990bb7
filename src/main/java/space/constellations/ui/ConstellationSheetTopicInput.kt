package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Topic input handler; caps the value at 120 chars and stores it in topicState. */
internal class ConstellationSheetTopicInput(
    /** State holder for the topic draft (120-char cap). */
    private val topicState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Truncates rather than rejects: a 150-char paste keeps only its first 120.
        setConstellationSheetTopic(topicState, value.take(120))
    }
}
