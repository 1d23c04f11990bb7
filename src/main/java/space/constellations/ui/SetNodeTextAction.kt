package space.constellations.ui

import androidx.compose.runtime.MutableState

// Input is capped at 20 characters as it's typed.
internal class SetNodeTextAction(private val textState: MutableState<String>) : (String) -> Unit {
    /**
     * Longer pasted text is truncated, not rejected; length counts UTF-16 chars.
     */
    override fun invoke(text: String) = setNewNodeDialogText(textState, text.take(20))
}
