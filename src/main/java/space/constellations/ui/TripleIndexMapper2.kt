/*
 * Applies the same divide-by-three mapping as TripleIndexMapper but is visible only within this
 * file.
 */
package space.constellations.ui

private object TripleIndexMapper2 : (Int) -> Int {
    override fun invoke(it: Int) = it / 3
}
