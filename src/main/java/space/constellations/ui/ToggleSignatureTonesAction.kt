/*
 * Click handler that flips signatureTones in the stored Prefs through ToggleSignatureTones.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

object ToggleSignatureTonesAction : () -> Unit { override fun invoke() { Settings.update(ToggleSignatureTones) } }
