/*
 * Integer-divides an index by three, so 0 to 2 map to 0 and 7 maps to 2.
 */
package space.constellations.ui

internal object TripleIndexMapper : (Int) -> Int {
    override fun invoke(it: Int) = it / 3
}
