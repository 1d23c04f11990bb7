package space.constellations.ui

/** Invite handler; runs onInvite. */
internal class ConstellationSheetInvite(
    /** Callback that starts the invite for this Constellation. */
    private val onInvite: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Forwards the tap; what the invite holds is decided by onInvite.
        onInvite()
    }
}
