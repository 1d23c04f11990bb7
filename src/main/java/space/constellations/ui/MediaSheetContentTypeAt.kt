/*
 * Turns a per-message content-type function into an index lookup over the held message list.
 */
package space.constellations.ui

import space.constellations.mesh.ChatMessage

class MediaSheetContentTypeAt(
          private val contentType: Function1<Any, Any?>,
          private val items: List<ChatMessage>,
        ) : Function1<Int, Any?> {
          /**
           * An out-of-range index throws from the list access.
           */
          override fun invoke(index: Int) = contentType(items[index])
        }
