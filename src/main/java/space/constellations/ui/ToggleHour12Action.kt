/*
 * Passes ToggleHour12Transform to Settings.update each time it is invoked, taking no arguments.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object ToggleHour12Action : () -> Unit {
    override fun invoke() {
        Settings.update(ToggleHour12Transform)
    }
}
