package space.constellations.ui

/** Opens the DM peer's profile when there is one, the node sheet otherwise. */
internal class TapPersonOrShowNode(
    private val dmPeerId: String?,
    private val onTapPersonProfile: (String) -> Unit,
    private val ov: Overlays,
) : (() -> Unit) {
    /**
     * A non-null dmPeerId always wins, even if the node sheet could apply.
     */
    override fun invoke() {
        if (dmPeerId != null) onTapPersonProfile(dmPeerId) else ov.showNodeSheet = true
    }
}
