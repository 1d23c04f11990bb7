/*
 * Invoking the action asks the system to exempt this app from battery optimizations, naming the
 * app's own package in a package: URI.
 */
package space.constellations.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * The new-task flag lets a non-activity context start the screen; runCatching swallows any launch
 * failure.
 */
class BatteryExemptionAction(private val list: List<SettingRow>, private val context: Context) : () -> Unit { override fun invoke() { runCatching { context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).setData(Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } } }
