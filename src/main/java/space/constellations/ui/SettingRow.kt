package space.constellations.ui

import androidx.compose.runtime.MutableState

/** One row of the settings overlay: what it sets, its current value, and what a tap does. */
data class SettingRow(val label: String, val value: String, val onClick: () -> Unit)

/** The battery row's state: whether the app is exempt from battery optimisation. */
object BatteryRowState { fun setExempt(s: MutableState<Boolean>, v: Boolean) { s.value = v } }

/** The personality-tags row's state: the text being typed. */
object TagsRowState { fun setTextState(s: MutableState<String>, v: String) { s.value = v } }
