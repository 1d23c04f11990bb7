/*
 * Renders a bottom sheet for managing a node's members: each member is listed with a role label
 * and role, remove and ban actions, followed by the banned ids with an unban action. Every change
 * goes out through caller-supplied callbacks. The only local state is the pending
 * ownership-transfer target, which opens ConfirmDialog before onTransferOwner is called.
 * ConfirmDialog is a generic cancel/confirm dialog.
 */
package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import space.constellations.mesh.Node
import space.constellations.mesh.Person

/** Member list with role actions, plus the ban list. */
@Composable
fun ManageMembersDialog(
    node: Node, members: List<Person>, selfId: String, isOwner: Boolean,
    onTransferOwner: (String) -> Unit,
    onSetMod: (String, Boolean) -> Unit,
    onKick: (String, Boolean) -> Unit,
    onUnban: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Transfer target awaiting confirmation.
    var confirmXfer by remember { mutableStateOf<Person?>(null) }
    // While a target is pending, the dialog sits over the sheet. Confirming sends the target's
    // device id, clears the target and closes the whole sheet. Cancelling only clears the target,
    // so the sheet stays open.
    confirmXfer?.let { target ->
        ConfirmDialog(
            title = "hand “${node.name}” to ${target.name}?",
            body = "they become the owner. you keep your place but lose owner controls.",
            confirm = "transfer",
            onConfirm = { onTransferOwner(target.deviceId); confirmXfer = null; onDismiss() },
            onDismiss = { confirmXfer = null },
        )
    }
    BottomSheet(onDismiss) {
        Text("members & roles", style = Type.display.copy(fontSize = 18.sp))
        Spacer(Modifier.height(Space.md))
        // The sort builds a new list on each recomposition and leaves members unchanged. Because
        // sortedBy is stable, members with the same name keep their incoming order.
        members.sortedBy { it.name }.forEach { p ->
            val isOwnerP = p.deviceId == node.ownerId
            // A device id in both ownerId and mods is labelled "owner", because the owner check is
            // tested first below.
            val isMod = node.mods.contains(p.deviceId)
            Column(Modifier.fillMaxWidth().padding(vertical = Space.xs)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(p.name, Modifier.weight(1f), maxLines = 1, style = Type.channel.copy(color = textHi))
                    // Plain members get an empty label, so the name column keeps its width.
                    Text(
                        if (isOwnerP) "owner" else if (isMod) "mod" else "",
                        style = Type.label.copy(color = if (isOwnerP) accent else textLo),
                    )
                }
                // Action rows are hidden for the viewer's own row and for the owner's row, so the
                // owner can never be removed or banned from this sheet.
                if (p.deviceId != selfId && !isOwnerP) {
                    Row(Modifier.padding(top = Space.xxs), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                        // Mod toggling and ownership transfer appear only when the viewer is the
                        // owner. Remove and ban appear for any viewer who reaches this sheet.
                        if (isOwner) {
                            // The flag is inverted here: for a current mod, isMod is true, so the
                            // call is onSetMod(id, false).
                            MiniAction(if (isMod) "unmod" else "make mod") { onSetMod(p.deviceId, !isMod) }
                            // Transfer is not sent here; setting confirmXfer opens the
                            // confirmation on the next recomposition.
                            MiniAction("make owner") { confirmXfer = p }
                        }
                        // The Boolean passed to onKick separates the two actions: false for
                        // remove, true for ban.
                        MiniAction("remove", danger) { onKick(p.deviceId, false) }
                        MiniAction("ban", danger) { onKick(p.deviceId, true) }
                    }
                }
            }
        }
        // The whole banned section, heading included, is omitted when the list is empty.
        if (node.banned.isNotEmpty()) {
            Spacer(Modifier.height(Space.md))
            Text("BANNED", style = Type.label)
            node.banned.forEach { id ->
                Row(Modifier.fillMaxWidth().padding(vertical = Space.xxs), verticalAlignment = Alignment.CenterVertically) {
                    // Only the last six characters of the id are shown after an ellipsis; an id
                    // shorter than six characters is shown whole.
                    Text("…${id.takeLast(6)}", Modifier.weight(1f), style = Type.meta.copy(color = textLo))
                    MiniAction("unban") { onUnban(id) }
                }
            }
        }
        Spacer(Modifier.height(Space.lg))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // "done" only dismisses the sheet; every change has already gone out through the
            // callbacks.
            SheetButton("done", onDismiss)
        }
    }
}

// Bordered dialog with a title, a body, and a cancel and a confirm action.
@Composable
internal fun ConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back presses and taps outside the dialog go to onDismiss, the same callback as cancel.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Radii.md))
                .background(bg1)
                .border(1.dp, borderStrong, RoundedCornerShape(Radii.md))
                .padding(Space.lg),
        ) {
            Text(title, style = Type.header)
            Spacer(Modifier.height(Space.sm))
            Text(body, style = Type.metaProse)
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = Space.lg),
                horizontalArrangement = Arrangement.End,
            ) {
                Text(
                    "cancel",
                    style = Type.button.copy(color = textMid),
                    modifier = Modifier
                        .clickable(onClick = ConfirmDialogDismiss(onDismiss))
                        .padding(end = Space.lg),
                )
                // The confirm action always uses the danger colour and border, whatever label it
                // is given.
                Text(
                    confirm,
                    style = Type.button.copy(color = danger),
                    modifier = Modifier
                        .clip(RoundedCornerShape(Radii.sm))
                        .border(1.dp, danger, RoundedCornerShape(Radii.sm))
                        .clickable(onClick = ConfirmDialogConfirm(onConfirm))
                        .padding(horizontal = Space.md, vertical = Space.sm),
                )
            }
        }
    }
}
