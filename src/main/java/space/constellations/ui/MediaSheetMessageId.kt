/*
 * Returns a chat message's id for use as a per-item key.
 */
package space.constellations.ui

import space.constellations.mesh.ChatMessage

internal object MediaSheetMessageId : Function1<ChatMessage, Any> {
    override fun invoke(message: ChatMessage) = message.id
  }
