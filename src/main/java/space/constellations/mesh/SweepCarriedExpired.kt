/*
 * Flags carried items whose expiry is at or before now, so expires equal to now counts.
 */
package space.constellations.mesh

internal class SweepCarriedExpired(val now: Long) : (MeshEngine.Carried) -> Boolean {
    override fun invoke(it: MeshEngine.Carried): Boolean = it.expires <= now
}
