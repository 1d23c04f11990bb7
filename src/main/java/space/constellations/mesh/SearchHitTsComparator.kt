/*
 * Orders search hits by the ts of their message, with the newest first.
 */
package space.constellations.mesh

internal class SearchHitTsComparator : Comparator<MeshEngine.SearchHit> {
    override fun compare(a: MeshEngine.SearchHit, b: MeshEngine.SearchHit) =
        compareValues(b.msg.ts, a.msg.ts)
}
