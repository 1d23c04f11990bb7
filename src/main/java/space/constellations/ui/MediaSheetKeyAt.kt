/*
 * Turns a per-message key function into an index lookup; an out-of-range index throws.
 */
package space.constellations.ui

import space.constellations.mesh.ChatMessage

class MediaSheetKeyAt(
          private val key: Function1<Any, Any?>,
          private val items: List<ChatMessage>,
        ) : Function1<Int, Any?> {
          override fun invoke(index: Int) = key(items[index])
        }
