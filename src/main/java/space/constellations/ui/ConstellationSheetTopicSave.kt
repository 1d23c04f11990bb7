package space.constellations.ui

import androidx.compose.runtime.MutableState

/** Save-topic handler; commits the topic draft via onSetTopic. */
internal class ConstellationSheetTopicSave(
    /** Callback that persists the topic text. */
    private val onSetTopic: (String) -> Unit,
    /** State holder for the topic draft to commit. */
    private val topicState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Reads topicState when tapped, so edits made after construction are included in the
        // commit.
        onSetTopic(getConstellationSheetTopic(topicState))
    }
}
