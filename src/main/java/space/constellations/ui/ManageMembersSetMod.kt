package space.constellations.ui

import space.constellations.mesh.Person

/** Toggles a member's moderator status through onSetMod with the inverted value. */
internal class ManageMembersSetMod(
    /** Callback that applies the new moderator flag. */
    private val onSetMod: (String, Boolean) -> Unit,
    /** The member whose moderator flag is toggled. */
    private val person: Person,
    /** Whether the member is currently a moderator. */
    private val isMod: Boolean
) : () -> Unit {
    override fun invoke() {
        // Inverts the isMod captured at construction, so rebuild after status changes; the member
        // is keyed by deviceId.
        onSetMod(person.deviceId, !isMod)
    }
}
