/*
 * Shows the message as an engine toast, then calls recompute, in that order.
 */
package space.constellations.mesh

internal fun MeshEngine.pttToastRecompute(m: String) {
    toast(m)
    recompute()
}
