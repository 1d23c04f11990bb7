/*
 * Formats a pair as its first value, a colon and space, then its second.
 */
package space.constellations.ui

internal object DiagnosticLineFormatter : (Pair<String, String>) -> CharSequence {
    override fun invoke(it: Pair<String, String>): CharSequence = "${it.first}: ${it.second}"
}
