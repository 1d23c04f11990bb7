package space.constellations.ui

import space.constellations.mesh.ChatMessage

/** Looks up the content type of the media row at an index. */
class MediaItemContentType(
    private val contentType: (List<ChatMessage>) -> Any?,
    private val items: List<List<ChatMessage>>,
) { operator fun invoke(index: Int): Any? = contentType(items[index]) }
