package space.constellations.ui

import android.content.Context
import android.os.PowerManager

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

// Re-checks the battery-optimisation exemption every two seconds, forever.
class BatteryExemptionPoller(private val pm: PowerManager, private val context: Context, private val exempt: MutableState<Boolean>) { suspend fun poll() { while (true) { delay(2000); BatteryRowState.setExempt(exempt, pm.isIgnoringBatteryOptimizations(context.packageName)) } } }
