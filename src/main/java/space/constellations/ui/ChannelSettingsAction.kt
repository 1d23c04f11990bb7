package space.constellations.ui

import android.content.Context

import space.constellations.ConstellationService

/**
 * Opens settings for channel ConstellationService.CHANNEL; any launch failure is silently ignored by runCatching.
 */
class ChannelSettingsAction(private val list: List<SettingRow>, private val context: Context) : () -> Unit { override fun invoke() { runCatching { context.startActivity(ConstellationService.channelSettingsIntent(context, ConstellationService.CHANNEL)) } } }
