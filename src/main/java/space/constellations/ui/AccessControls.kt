/*
 * Renders a node's access picker, a passphrase prompt and the lists of waiting and admitted member
 * ids, and reports each choice through the callbacks without changing the node itself. Access and
 * the lists come from node, while the pending seal lives in two local values: picking sealed only
 * opens the prompt, and the change is sent once a non-blank passphrase is submitted.
 */
package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import space.constellations.mesh.Access
import space.constellations.mesh.Node

/**
 * Who may come in: open, by invite (a join waits in [Node.pending] until admitted) or sealed by a
 * passphrase. Sealing asks for the passphrase first; it reaches [onSetAccess] with the choice.
 */
@Composable
fun AccessControls(
    node: Node,
    onSetAccess: (Access, String) -> Unit,
    onAdmit: (String) -> Unit,
    onRevoke: (String) -> Unit,
) {
    // Keyed on node.access, so the prompt closes by itself once the node's access changes, for
    // example when a sealed choice comes back in the updated node.
    var askPass by remember(node.access) { mutableStateOf(false) }
    // Not keyed, so a typed passphrase survives recomposition and access changes; it is cleared
    // only after a successful submit.
    var pass by remember { mutableStateOf("") }
    Text("ACCESS", style = Type.label)
    Row(Modifier.padding(top = Space.xs), horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
        // A pill is lit for the current access and also for sealed while the prompt is open, so
        // with an open node and the prompt up both open and sealed are lit. Tapping open or invite
        // closes the prompt and sends that access with an empty passphrase, even when it is
        // already the current one.
        Access.values().forEach { a ->
            val on = node.access == a || (a == Access.SEALED && askPass)
            Text(
                when (a) { Access.OPEN -> "open"; Access.INVITE -> "invite only"; Access.SEALED -> "sealed" },
                style = Type.button.copy(color = if (on) Bg0 else TextMid),
                modifier = Modifier.clip(RoundedCornerShape(Radii.pill)).background(if (on) Accent else Bg2)
                    .clickable { if (a == Access.SEALED) askPass = true else { askPass = false; onSetAccess(a, "") } }
                    .padding(horizontal = Space.md, vertical = 6.dp),
            )
        }
    }
    Text(
        when (node.access) {
            Access.OPEN -> "anyone with the link can join"
            Access.INVITE -> "joins wait here until you admit them"
            Access.SEALED -> "messages are sealed; only people with the passphrase can read them"
        },
        style = Type.metaProse.copy(color = TextLo),
        modifier = Modifier.padding(top = Space.xxs),
    )
    if (askPass) {
        Text("PASSPHRASE", style = Type.label, modifier = Modifier.padding(top = Space.sm))
        SheetField(pass, { pass = it }, placeholder = "share it out loud, not in the chat") {
            // A blank passphrase is ignored and the prompt stays open.
            if (pass.isNotBlank()) { onSetAccess(Access.SEALED, pass); askPass = false; pass = "" }
        }
    }
    // Waiting ids are listed whatever the access, while the admitted list below is hidden for an
    // open node.
    if (node.pending.isNotEmpty()) {
        Text("WAITING", style = Type.label, modifier = Modifier.padding(top = Space.sm))
        node.pending.forEach { id -> MemberIdRow(id, "admit") { onAdmit(id) } }
    }
    if (node.access != Access.OPEN && node.allowed.isNotEmpty()) {
        Text("ADMITTED", style = Type.label, modifier = Modifier.padding(top = Space.sm))
        node.allowed.forEach { id -> MemberIdRow(id, "revoke") { onRevoke(id) } }
    }
}

@Composable
private fun MemberIdRow(id: String, action: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = Space.xxs), verticalAlignment = Alignment.CenterVertically) {
        // Only the last six characters of the id are shown; the weighted column pushes the action
        // to the row's end.
        Column(Modifier.weight(1f)) { Text("…${id.takeLast(6)}", style = Type.meta.copy(color = textLo)) }
        MiniAction(action, onClick = onClick)
    }
}
