/*
 * Maps a chat message to its id string.
 */
package space.constellations.mesh

internal object MessageIdSelector : (ChatMessage) -> String {
    override fun invoke(it: ChatMessage): String = it.id
}
