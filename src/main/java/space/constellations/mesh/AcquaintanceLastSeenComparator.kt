/*
 * Falls back to lastSeen only when the previous comparator ties, with arguments swapped so the
 * larger lastSeen value sorts first.
 */
package space.constellations.mesh

internal class AcquaintanceLastSeenComparator(
    private val previous: Comparator<MeshEngine.Acquaintance>,
) : Comparator<MeshEngine.Acquaintance> {
    override fun compare(a: MeshEngine.Acquaintance, b: MeshEngine.Acquaintance): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else compareValues(b.lastSeen, a.lastSeen)
    }
}
