package space.constellations.ui

import space.constellations.mesh.Prefs

internal class SetScaleTransform(private val scales: List<Float>, private val index: Int) : (Prefs) -> Prefs {
    /**
     * Example: scales [0.8, 1.0, 1.2] with index 2 sets textScale to 1.2.
     */
    override fun invoke(p: Prefs): Prefs = p.copy(textScale = scales[index])
}
