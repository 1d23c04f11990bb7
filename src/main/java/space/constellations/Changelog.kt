package space.constellations

import android.content.Context

/**
 * What's new in this build — parsed from the raw changelog resource. Parsing can
 * never block startup: every failure degrades to "show nothing".
 */
object Changelog {

    data class Entry(val tag: String, val code: Int, val lines: List<String>)

    /** All entries, newest first, each carrying the versionCode derived from its tag. */
    fun read(ctx: Context): List<Entry> = runCatching {
        parse(ctx.resources.openRawResource(R.raw.changelog).bufferedReader().use { it.readText() })
    }.getOrDefault(emptyList())

    /** Pure + testable: sections are "## tag" headers with "- " bullet lines beneath. */
    fun parse(text: String): List<Entry> {
        val out = mutableListOf<Entry>()
        var tag: String? = null
        var lines = mutableListOf<String>()
        // Bullets before the first header are dropped because no tag is set yet. A fresh list is
        // made per entry.
        fun flush() { tag?.let { out += Entry(it, Updates.codeOf(it), lines) }; lines = mutableListOf() }
        for (raw in text.lines()) {
            val l = raw.trim()
            when {
                l.startsWith("## ") -> { flush(); tag = l.removePrefix("## ").trim() }
                l.startsWith("- ") -> lines += l.removePrefix("- ").trim()
            }
        }
        flush()
        // Order follows the code from each tag, not file order.
        return out.sortedByDescending { it.code }
    }

    /**
     * Entries newer than [lastSeenTag], capped at [max].
     */
    fun since(all: List<Entry>, lastSeenTag: String, max: Int = 5): List<Entry> {
        val seen = Updates.codeOf(lastSeenTag)
        // An entry whose code equals the last seen one is excluded. take keeps the newest only
        // when the list is sorted descending, as parse returns it.
        return all.filter { it.code > seen }.take(max)
    }
}
