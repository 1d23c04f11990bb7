@file:JvmName("SettingsKt")

package space.constellations.mesh

import org.json.JSONObject

// ───── Per-channel notification levels ─────

val DEFAULT_REACTIONS = listOf("👍", "❤", "😂", "🔥", "✨")
const val DEFAULT_BEACON = "ws://203.0.113.27:8787/mesh"

/**
 * Put the most specific id first. For a single id, muted beats mentions-only, which beats all.
 */
fun Prefs.levelFor(vararg ids: String): NotifLevel {
    // ids are checked in order; the first one with any override decides the level.
    for (id in ids) {
        when (id) {
            in muted -> return NotifLevel.NONE
            in mentionsOnly -> return NotifLevel.MENTIONS
            in notifAll -> return NotifLevel.ALL
        }
    }
    return notifDefault
}

fun Prefs.hasOverride(id: String): Boolean = id in muted || id in mentionsOnly || id in notifAll

/**
 * Null or unparsable input gives an empty map, and entries with empty values are dropped.
 */
internal fun jsonMap(raw: String?): Map<String, String> = try {
    if (raw == null) emptyMap()
    else JSONObject(raw).let { o -> o.keys().asSequence().associateWith { o.optString(it, "") }.filterValues { it.isNotEmpty() } }
} catch (_: Throwable) { emptyMap() }

internal fun mapJson(m: Map<String, String>): String =
    JSONObject().apply { m.forEach { (k, v) -> put(k, v) } }.toString()
