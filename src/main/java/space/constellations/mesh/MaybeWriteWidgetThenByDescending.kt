package space.constellations.mesh

/**
 * Orders by thenBy first; only ties fall back to lastSeen, most recent first.
 */
internal class MaybeWriteWidgetThenByDescending<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0)
            previousCompare
        else
            compareValues((b as Node).lastSeen, (a as Node).lastSeen)
    }
}
