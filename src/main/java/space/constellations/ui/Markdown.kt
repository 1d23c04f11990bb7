package space.constellations.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

/**
 * Inline markdown for chat text: `**bold**`, `*italic*`/`_italic_`,
 * `` `code` ``, `~~strike~~`, with entities (https links, @handle,
 * #tag) underlined in the accent color and annotated with [ENTITY_TAG].
 * Marks nest up to two levels deep; code spans are never parsed further.
 */

private val DELIMS = listOf("**", "~~", "`", "*", "_")

/** Entity annotation tag: link https://…, nickname @…, tag #…. */
const val ENTITY_TAG = "entity"

/**
 * Links extend to the next whitespace; handles and tags take at most 24 characters after the
 * sigil.
 */
private val ENTITY = Regex("""(https?://\S+|@[\w][\w.-]{0,23}|#[\w][\w-]{0,23})""")

fun mdInline(raw: String, body: Color, codeBg: Color, accent: Color, depth: Int = 0): AnnotatedString =
    buildAnnotatedString {
        var i = 0
        val n = raw.length
        while (i < n) {
            val rest = raw.substring(i)
            // Order matters: "**" is tried before "*", so a double asterisk opens bold.
            val d = DELIMS.firstOrNull { rest.startsWith(it) }
            if (d != null && i + d.length < n && !raw[i + d.length].isWhitespace()) {
                val end = raw.indexOf(d, i + d.length)
                // Pairs with the first later copy of the marker; empty content or a space before
                // it leaves the marker as text.
                if (end > i + d.length && !raw[end - 1].isWhitespace()) {
                    val inner = raw.substring(i + d.length, end)
                    val style = when (d) {
                        "**" -> SpanStyle(color = body, fontWeight = FontWeight.SemiBold)
                        "~~" -> SpanStyle(color = body, textDecoration = TextDecoration.LineThrough)
                        "`" -> SpanStyle(color = body, fontFamily = FontFamily.Monospace, background = codeBg)
                        else -> SpanStyle(color = body, fontStyle = FontStyle.Italic)
                    }
                    pushStyle(style)
                    // Content at depth 2 is appended verbatim, so nesting stops two levels down.
                    if (d == "`" || depth >= 2) append(inner)
                    else append(mdInline(inner, body, codeBg, accent, depth + 1))
                    pop()
                    i = end + d.length
                    continue
                }
            }
            // Plain run — until the nearest opening marker or end of string; a marker inside a
            // link, handle or tag (a_b) doesn't end it, the run takes that whole entity.
            var next = DELIMS.mapNotNull { raw.indexOf(it, i + 1).takeIf { j -> j >= 0 } }.minOrNull() ?: n
            ENTITY.findAll(raw, i).firstOrNull { next in it.range }?.let { next = it.range.last + 1 }
            emitPlain(body, accent, raw.substring(i, next))
            i = next
        }
    }

private fun AnnotatedString.Builder.emitPlain(body: Color, accent: Color, s: String) {
    var last = 0
    for (m in ENTITY.findAll(s)) {
        if (m.range.first > last) {
            pushStyle(SpanStyle(color = body))
            append(s.substring(last, m.range.first))
            pop()
        }
        // The annotation is pushed first, so it is popped last and covers exactly the match.
        pushStringAnnotation(ENTITY_TAG, m.value)
        pushStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline))
        append(m.value)
        pop()
        pop()
        last = m.range.last + 1
    }
    if (last < s.length) {
        pushStyle(SpanStyle(color = body))
        append(s.substring(last))
        pop()
    }
}
