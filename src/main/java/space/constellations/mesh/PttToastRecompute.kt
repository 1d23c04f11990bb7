package space.constellations.mesh

private fun MeshEngine.pttToastRecompute(m: String) {
    // The toast is shown before recompute runs.
    toast(m)
    recompute()
}
