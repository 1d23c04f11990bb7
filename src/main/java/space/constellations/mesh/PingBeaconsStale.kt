package space.constellations.mesh

/** True for beacons not heard from in over a minute. */
internal class PingBeaconsStale(val now: Long) : (Map.Entry<String, Pair<String, Long>>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Pair<String, Long>>): Boolean {
        // Strictly greater, so a beacon exactly 60,000 ms old is still fresh.
        return now - it.value.second > 60_000L
    }
}
