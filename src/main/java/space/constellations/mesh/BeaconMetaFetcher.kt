package space.constellations.mesh

import java.net.URL

/**
 * Reads beacon.json under base as UTF-8 text, and any thrown failure becomes null.
 */
internal suspend fun fetchBeaconJson(base: String): String? = runCatching {
    URL("$base/beacon.json").readBytes().toString(Charsets.UTF_8)
}.getOrNull()
