package space.constellations.ui

import space.constellations.mesh.Settings

/**
 * Each click flips liveTyping once; two clicks restore the original value.
 */
object SettingsRow9Click1 : () -> Unit { override fun invoke() { Settings.update(ToggleLiveTyping) } }
