package space.constellations.ui

import androidx.compose.runtime.MutableState
import space.constellations.mesh.Person

/** Arms the confirmTransfer state for a member, opening the transfer confirmation dialog. */
internal class ManageMembersConfirmTransfer(
    /** The member chosen for the transfer. */
    private val person: Person,
    /** State holder backing the transfer-confirmation dialog. */
    private val confirmTransferState: MutableState<Person?>
) : () -> Unit {
    override fun invoke() {
        // A non-null value both opens the dialog and names the target; nothing here resets it to
        // null.
        setManageMembersConfirmTransfer(confirmTransferState, person)
    }
}
