/*
 * Flips the recovery phrase's revealed flag by reading the current value and writing its negation.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class RecoveryPhraseToggleAction(
    private val revealedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setRecoveryPhraseRevealed(revealedState, !recoveryPhraseRevealed(revealedState))
    }
}
