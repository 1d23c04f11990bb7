/*
 * Turns a chosen index into a SetPhosPrefsTransform and hands it to Settings.update, which
 * receives the transform rather than a finished value.
 */
package space.constellations.ui

import space.constellations.mesh.Phos
import space.constellations.mesh.Settings

internal class SetPhosAction(private val ps: List<Phos>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        Settings.update(SetPhosPrefsTransform(ps, i))
    }
}
