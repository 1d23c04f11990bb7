/*
 * Falls back to nearby only when the previous comparator ties, with arguments swapped so the
 * larger nearby value ranks first.
 */
package space.constellations.mesh

internal class AcquaintanceNearbyComparator(
    private val previous: Comparator<MeshEngine.Acquaintance>,
) : Comparator<MeshEngine.Acquaintance> {
    override fun compare(a: MeshEngine.Acquaintance, b: MeshEngine.Acquaintance): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else compareValues(b.nearby, a.nearby)
    }
}
