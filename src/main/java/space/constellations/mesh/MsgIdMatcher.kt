package space.constellations.mesh

/**
 * Returns true for an outgoing entry only when its msgId equals the given id.
 */
internal class MsgIdMatcher(private val msgId: String) : (MeshEngine.Outgoing) -> Boolean {
    override fun invoke(it: MeshEngine.Outgoing) = it.msgId == msgId
}
