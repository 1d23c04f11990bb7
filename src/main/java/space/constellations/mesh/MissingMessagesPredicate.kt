package space.constellations.mesh

/**
 * Accepts non-system messages whose id is not in have, whose ts is at least since, and that have
 * text or haptic content. For example, with since = 100, ts 100 passes and ts 99 fails.
 */
internal class MissingMessagesPredicate(
    private val have: Set<String>,
    private val since: Long,
) : (ChatMessage) -> Boolean {
    override fun invoke(it: ChatMessage) = !it.system && it.id !in have && it.ts >= since &&
            (it.text.isNotEmpty() || it.haptic.isNotEmpty())
}
