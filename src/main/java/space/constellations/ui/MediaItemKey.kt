package space.constellations.ui

import space.constellations.mesh.ChatMessage

/** Looks up the key of the media row at an index. */
class MediaItemKey(
    private val key: (List<ChatMessage>) -> Any?,
    private val items: List<List<ChatMessage>>,
) { operator fun invoke(index: Int): Any? = key(items[index]) }
