/*
 * Swaps between Map and Sky; from any other tab, including Chat, it goes to Map.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

class TabToggle(private val tabState: MutableState<Tab>) : () -> Unit {
    override operator fun invoke() {
        tabState.value = if (tabState.value == Tab.MAP) Tab.SKY else Tab.MAP
    }
}
