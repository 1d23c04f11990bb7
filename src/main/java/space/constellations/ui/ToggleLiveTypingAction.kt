/*
 * Click handler that flips liveTyping in the stored Prefs through ToggleLiveTyping.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object ToggleLiveTypingAction : () -> Unit { override fun invoke() { Settings.update(ToggleLiveTyping) } }
