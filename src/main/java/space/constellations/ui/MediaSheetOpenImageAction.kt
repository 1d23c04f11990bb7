/*
 * Action that passes the held message's image path to the open-image callback.
 */
package space.constellations.ui

import space.constellations.mesh.ChatMessage

internal class MediaSheetOpenImageAction(
          private val message: ChatMessage,
          private val onOpenImage: (String) -> Unit,
        ) : Function0<Unit> {
          override fun invoke() {
            // Does nothing when the path is null.
            message.imagePath?.let(onOpenImage)
          }
        }
