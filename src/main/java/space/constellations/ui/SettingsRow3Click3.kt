package space.constellations.ui

import space.constellations.mesh.Settings

/**
 * Each click flips signatureTones once; two clicks restore the original value.
 */
object SettingsRow3Click3 : () -> Unit { override fun invoke() { Settings.update(ToggleSignatureTones) } }
