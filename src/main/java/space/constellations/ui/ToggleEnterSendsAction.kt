/*
 * Click handler that flips enterSends in the stored Prefs through ToggleEnterSendsPrefs.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object ToggleEnterSendsAction : () -> Unit { override fun invoke() { Settings.update(ToggleEnterSendsPrefs) } }
