/*
 * Takes no arguments and passes ReduceMotionToggle to Settings.update each time it is invoked.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal object ReduceMotionToggleAction : () -> Unit {
    override fun invoke() {
        Settings.update(ReduceMotionToggle)
    }
}
