package space.constellations.ui

import android.content.Context

import space.constellations.ConstellationService

/**
 * Opens settings for channel "mesh_v2"; any launch failure is silently ignored by runCatching.
 */
class SettingsRow6Click1(private val list: List<SettingRow>, private val hctx: Context) : () -> Unit { override fun invoke() { runCatching { hctx.startActivity(ConstellationService.channelSettingsIntent(hctx, "mesh_v2")) } } }
