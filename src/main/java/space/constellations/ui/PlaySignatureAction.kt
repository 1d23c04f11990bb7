package space.constellations.ui

import android.content.Context

import space.constellations.SignaturePlayer
import space.constellations.mesh.MeshEngine

/**
 * Plays through SignaturePlayer using context and the id from engine.diagMyId().
 */
class PlaySignatureAction(private val context: Context, private val engine: MeshEngine) : () -> Unit { override fun invoke() { SignaturePlayer.play(context, engine.diagMyId()) } }
