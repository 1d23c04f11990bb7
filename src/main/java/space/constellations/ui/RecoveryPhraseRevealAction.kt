/*
 * Sets the revealed flag to true, so repeated calls leave it true, unlike the toggle action.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class RecoveryPhraseRevealAction(
    private val revealedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setRecoveryPhraseRevealed(revealedState, true)
    }
}
