package space.constellations.ui

import android.content.Context

import space.constellations.SignaturePlayer
import space.constellations.mesh.MeshEngine

/**
 * Plays through SignaturePlayer using sctx and the id from engine.diagMyId().
 */
class SettingsRow3Click4(private val sctx: Context, private val engine: MeshEngine) : () -> Unit { override fun invoke() { SignaturePlayer.play(sctx, engine.diagMyId()) } }
