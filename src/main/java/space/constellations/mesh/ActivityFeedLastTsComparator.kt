/*
 * Swapping the arguments gives a descending lastTs order, and items with equal lastTs compare as
 * zero.
 */
package space.constellations.mesh

/** Newest activity first. */
internal class ActivityFeedLastTsComparator :
    Comparator<MeshEngine.ActivityItem> {
    override fun compare(a: MeshEngine.ActivityItem, b: MeshEngine.ActivityItem) =
        compareValues(b.lastTs, a.lastTs)
}
