package space.constellations

import space.constellations.ui.figureFor

/** A node's constellation figure as plain numbers, for bitmaps: the same figure the UI draws. */
object StarPattern {
    /** Points in 0..1, links between point indices, and each star's size (1 = standard). */
    data class Pattern(val pts: List<Pair<Float, Float>>, val links: List<Pair<Int, Int>>, val sizes: List<Float>)

    /** The figure of the node [id]: stars joined in order, the first one bigger. */
    fun of(id: String): Pattern {
        val fig = figureFor(id)
        return Pattern(
            pts = fig.map { it.x to it.y },
            links = (0 until fig.size - 1).map { it to it + 1 },
            sizes = fig.indices.map { if (it == 0) 1.2f else 0.73f },
        )
    }
}
