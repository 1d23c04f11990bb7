package space.constellations.ui

import space.constellations.mesh.Settings

/**
 * Each click applies HapticsToggle to the stored Prefs through Settings.update.
 */
object SettingsRow3Click2 : () -> Unit { override fun invoke() { Settings.update(HapticsToggle) } }
