package space.constellations

import android.graphics.Color

/** A stable colour per id: the same key always gives the same hue, muted enough for white text. */
object Identicon {
    fun colourFor(key: String): Int {
        val h = key.hashCode()
        return Color.HSVToColor(floatArrayOf(((h ushr 8) and 0x7fffffff) % 360f, 0.45f, 0.62f))
    }
}
