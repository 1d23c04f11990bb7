package space.constellations

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Bitmap variant of the constellation shape, for places that need a
 * bitmap rather than a composable.
 */
object StarPatternBitmap {

    /**
     * Draws into a new square ARGB_8888 bitmap; sizePx must be positive or createBitmap throws.
     */
    fun render(
        pattern: StarPattern.Pattern,
        sizePx: Int,
        colour: Int,
        label: String = "",
        badge: Int = 0,
        ground: Int = 0xFF0B0E14.toInt(),
        // Rounded plate when true, plain square otherwise.
        rounded: Boolean = true
    ): Bitmap {
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // Background plate.
        p.color = ground
        if (rounded) c.drawRoundRect(
            RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()),
            sizePx * 0.12f, sizePx * 0.12f, p
        ) else c.drawRect(0f, 0f, sizePx.toFloat(), sizePx.toFloat(), p)

        // When labelled, reserve a bottom band and scale the shape into the
        // remaining area.
        val labelH = if (label.isNotEmpty()) sizePx * 0.16f else 0f
        // With sizePx 200 and a label, labelH is 32, sz = 168 × 0.78 ≈ 131, cx is 100 and cy is
        // 84.
        val sz = (sizePx - labelH) * 0.78f
        val cx = sizePx / 2f
        val cy = (sizePx - labelH) / 2f

        fun pt(i: Int): Pair<Float, Float> {
            val (x, y) = pattern.pts[i]
            // A coordinate of 0..1 spans sz around the centre, so (0.5, 0.5) lands on (cx, cy).
            return (cx + (x - 0.5f) * sz) to (cy + (y - 0.5f) * sz)
        }

        // Links.
        p.color = colour; p.alpha = 90
        // The 1.5 px floor keeps links visible on small bitmaps.
        p.strokeWidth = (sz * 0.022f).coerceAtLeast(1.5f)
        p.strokeCap = Paint.Cap.ROUND
        pattern.links.forEach { (a, b) ->
            val (ax, ay) = pt(a); val (bx, by) = pt(b)
            c.drawLine(ax, ay, bx, by, p)
        }

        // Stars, scaled by their magnitude.
        val brightest = pattern.sizes.indices.maxByOrNull { pattern.sizes[it] } ?: 0
        pattern.pts.indices.forEach { i ->
            val (x, y) = pt(i)
            // sizes is read at every pts index, so it must be at least as long as pts. The radius
            // never drops below 2 px.
            val r = (pattern.sizes[i] * (sz * 0.075f)).coerceAtLeast(2f)
            p.color = colour
            p.alpha = 40; c.drawCircle(x, y, r * 2.4f, p)   // glow
            p.alpha = 255; c.drawCircle(x, y, r, p)
        }

        // Badge: a ring around the brightest star with the count above it.
        if (badge > 0) {
            val (x, y) = pt(brightest)
            val r = (sz * 0.075f).coerceAtLeast(2f)
            p.style = Paint.Style.STROKE
            p.strokeWidth = (sz * 0.018f).coerceAtLeast(1.5f)
            p.color = 0xFFE7B36A.toInt(); p.alpha = 255
            c.drawCircle(x, y, r * 3.2f, p)
            p.style = Paint.Style.FILL
            p.textAlign = Paint.Align.CENTER
            p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            p.textSize = sizePx * 0.11f
            // Counts above 99 show as "99+".
            val txt = if (badge > 99) "99+" else badge.toString()
            val fm = p.fontMetrics
            // The baseline is set so the text's descent clears the top of the ring by 2 px.
            c.drawText(txt, x, y - r * 3.2f - fm.descent - 2f, p)
        }

        // Label band under the shape.
        if (label.isNotEmpty()) {
            p.color = 0xFFB2BCC8.toInt(); p.alpha = 255
            p.textAlign = Paint.Align.CENTER
            p.typeface = Typeface.DEFAULT
            p.textSize = sizePx * 0.10f
            // The baseline sits 35% of the band above the bottom, which is 188.8 for sizePx 200.
            c.drawText(fit(label, p, sizePx * 0.9f), cx, sizePx - labelH * 0.35f, p)
        }
        return bmp
    }

    /** Truncates [s] with an ellipsis until it fits in [maxW]. */
    private fun fit(s: String, p: Paint, maxW: Float): String {
        if (p.measureText(s) <= maxW) return s
        var t = s
        // At least one character is kept, so a very narrow maxW can still return text wider than
        // it.
        while (t.length > 1 && p.measureText("$t\u2026") > maxW) t = t.dropLast(1)
        return "$t\u2026"
    }
}
