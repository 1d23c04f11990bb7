/*
 * Falls back to unread state when the previous comparator ties, putting rooms with any unread
 * messages first. Only whether the count is above zero matters, so rooms with 3 unread and 1
 * unread compare equal.
 */
package space.constellations.mesh

internal class UnreadThenComparator(
    private val previous: Comparator<Node>,
    private val engine: MeshEngine,
) : Comparator<Node> {
    override fun compare(a: Node, b: Node): Int {
        val c = previous.compare(a, b)
        return if (c != 0) c else compareValues(
            engine.nodeUnreadCount(b.id) > 0,
            engine.nodeUnreadCount(a.id) > 0,
        )
    }
}
