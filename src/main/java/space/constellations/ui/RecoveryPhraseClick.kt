/*
 * Wraps the onRecoveryPhrase callback as a no-argument function and forwards every call to it.
 */
package space.constellations.ui

internal class RecoveryPhraseClick(private val onRecoveryPhrase: () -> Unit) : () -> Unit {
    override fun invoke(): Unit = onRecoveryPhrase()
}
