package space.constellations.mesh

private fun MeshEngine.pttLocalFrame(f: ByteArray) {
    // Forwards each frame unchanged to onLocalAudioFrame.
    onLocalAudioFrame(f)
}
