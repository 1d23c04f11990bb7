/*
 * Handles a picked image URI by launching in the given scope, then either sending an image note or
 * giving a haptic thud.
 */
package space.constellations.ui

import android.content.Context
import android.net.Uri
import android.view.View
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Prefs
import space.constellations.mesh.sendImageNote

/**
 * The image-note picker. Prepares the bytes off the main thread, then hands
 * them to the engine.
 */
internal class PickImageHandler(
    private val scope: CoroutineScope,
    private val engine: MeshEngine,
    private val view: View,
    private val ctx: Context,
    private val prefs: State<Prefs>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        scope.launch {
            // A null result from prepped means the image could not be prepared, so nothing is
            // sent.
            val prepped = withContext(Dispatchers.Default) { space.constellations.ImageNotes.prepped(ctx, uri) }
            if (prepped != null) {
                // The triple's order is bytes, width, height, matching sendImageNote's parameters.
                val (bytes, w, h) = prepped
                engine.sendImageNote(bytes, w, h)
            } else Feedback.thud(view, prefs.value.haptics)
        }
    }
}
