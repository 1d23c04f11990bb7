/*
 * Keeps messages that carry an image or voice path and aren't marked deleted.
 */
package space.constellations.mesh

internal object MediaForMediaFilter : (ChatMessage) -> Boolean {
    override fun invoke(it: ChatMessage): Boolean = (it.imagePath != null || it.voicePath != null) && !it.deleted
}
