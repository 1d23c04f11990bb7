/*
 * Orders nodes by id ascending, using that field's natural ordering.
 */
package space.constellations.mesh

internal class SnapshotSortedById : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int = compareValues(a.id, b.id)
}
