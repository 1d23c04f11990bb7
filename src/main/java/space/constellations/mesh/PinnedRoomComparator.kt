/*
 * Pinned status is read from prefs.pinnedRooms on every comparison, so two pinned rooms, or two
 * unpinned rooms, compare as zero.
 */
package space.constellations.mesh

/** Pinned rooms first. */
internal class PinnedRoomComparator(private val prefs: Prefs) : Comparator<Node> {
    override fun compare(a: Node, b: Node) =
        compareValues(prefs.pinnedRooms.contains(b.id), prefs.pinnedRooms.contains(a.id))
}
