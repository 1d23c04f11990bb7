@file:JvmName("ProtocolKt")

package space.constellations.mesh

import org.json.JSONObject

/**
 * Kotlin nulls become JSONObject.NULL so the key stays present, because org.json drops a key put
 * with null.
 */
fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { val v = it.second; put(it.first, v ?: JSONObject.NULL) } }

/** Optional string field — absent, JSON-null, and empty all read as null. */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key, "").ifEmpty { null } else null
