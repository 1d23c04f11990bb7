package space.constellations.ui

import android.content.Context

/** Shares an invite for a Constellation via shareInvite. */
internal class InviteDialogShare(
    /** Context passed to shareInvite. */
    private val context: Context,
    /** Name of the Constellation. */
    private val name: String,
    /** Node ID of the Constellation. */
    private val nodeId: String
) : () -> Unit {
    override fun invoke() {
        // Arguments go to shareInvite as context, name, nodeId; both strings are passed unchanged.
        shareInvite(context, name, nodeId)
    }
}
