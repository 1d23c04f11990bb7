/*
 * Wraps a chosen index in a SetScaleTransform and passes it to Settings.update.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal class SetScaleAction(private val scales: List<Float>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        Settings.update(SetScaleTransform(scales, i))
    }
}
