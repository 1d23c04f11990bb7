/*
 * Passes the byte frame unchanged to the engine's onLocalAudioFrame handler.
 */
package space.constellations.mesh

internal fun MeshEngine.pttLocalFrame(f: ByteArray) {
    onLocalAudioFrame(f)
}
