/*
 * Returns true for an outgoing entry only when its bodyId equals the given id exactly.
 */
package space.constellations.mesh

internal class AckBodyMatcher(private val mid: String) : (MeshEngine.Outgoing) -> Boolean {
    override fun invoke(it: MeshEngine.Outgoing) = it.bodyId == mid
}
