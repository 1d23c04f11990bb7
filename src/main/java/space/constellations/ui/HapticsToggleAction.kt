package space.constellations.ui

import space.constellations.mesh.Settings

/**
 * Each click applies HapticsToggle to the stored Prefs through Settings.update.
 */
object HapticsToggleAction : () -> Unit { override fun invoke() { Settings.update(HapticsToggle) } }
