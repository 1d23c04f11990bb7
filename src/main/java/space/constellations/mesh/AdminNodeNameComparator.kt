/*
 * Both names are lowercased on each comparison, so names that differ only in case compare equal.
 */
package space.constellations.mesh

/** Alphabetical, case-insensitive. */
internal class AdminNodeNameComparator : Comparator<Node> {
    override fun compare(a: Node, b: Node) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
