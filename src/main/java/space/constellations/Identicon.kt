package space.constellations

import android.graphics.Color
import space.constellations.ui.sigilHueOf

/** A stable colour per id: a person's sigil hue, muted enough for white text. */
object Identicon {
    fun colourFor(key: String): Int = Color.HSVToColor(floatArrayOf(sigilHueOf(key), 0.45f, 0.62f))
}
