/*
 * Sets the current tab to Sky, whichever tab is showing.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

class SkyTabOpener(private val tabState: MutableState<Tab>) : () -> Unit {
    override operator fun invoke() {
        tabState.value = Tab.SKY
    }
}
