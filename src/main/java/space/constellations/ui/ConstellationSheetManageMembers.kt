package space.constellations.ui

/** Manage-members handler; runs onManageMembers. */
internal class ConstellationSheetManageMembers(
    /** Callback that opens member management. */
    private val onManageMembers: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Forwards the tap unchanged; every call reaches onManageMembers once.
        onManageMembers()
    }
}
