package space.constellations.mesh

/** True for pings sent over a minute ago and still unanswered. */
internal class PingBeaconsStale(val now: Long) : (Map.Entry<String, Pair<String, Long>>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Pair<String, Long>>): Boolean {
        // Strictly greater, so a ping sent exactly 60,000 ms ago is still kept.
        return now - it.value.second > 60_000L
    }
}
