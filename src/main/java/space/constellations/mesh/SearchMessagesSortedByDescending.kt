/*
 * Orders search hits by their message timestamp, newest first; equal timestamps compare as zero.
 */
package space.constellations.mesh

internal class SearchMessagesSortedByDescending : Comparator<MeshEngine.SearchHit> {
    override fun compare(a: MeshEngine.SearchHit, b: MeshEngine.SearchHit): Int = compareValues(b.msg.ts, a.msg.ts)
}
