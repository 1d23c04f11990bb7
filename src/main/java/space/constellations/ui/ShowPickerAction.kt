/*
 * Sets the shared picking flag to true when invoked; this class never resets it.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class ShowPickerAction(
    private val picking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        picking.value = true
    }
}
