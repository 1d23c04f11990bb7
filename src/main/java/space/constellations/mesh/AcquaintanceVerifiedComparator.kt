/*
 * Swapping the arguments sorts true before false, and equal flags return zero so a chained
 * comparator can decide.
 */
package space.constellations.mesh

/** Verified acquaintances first. */
internal class AcquaintanceVerifiedComparator :
    Comparator<MeshEngine.Acquaintance> {
    override fun compare(a: MeshEngine.Acquaintance, b: MeshEngine.Acquaintance) =
        compareValues(b.verified, a.verified)
}
