/*
 * Maps a chosen index to its level in the list and passes that level to Settings.setNotifDefault;
 * an index outside the list throws.
 */
package space.constellations.ui

import space.constellations.mesh.NotifLevel
import space.constellations.mesh.Settings

internal class SetNotifDefaultAction(private val levels: List<NotifLevel>) : (Int) -> Unit {
    override fun invoke(i: Int) {
        Settings.setNotifDefault(levels[i])
    }
}
