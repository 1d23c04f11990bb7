package space.constellations.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/** inline-save text field for sheets, with a "save" action beside it */
@Composable
fun SheetField(
  value: String,
  onValue: (String) -> Unit,
  placeholder: String = "",
  onCommit: () -> Unit,
) {
  Row(
    Modifier.fillMaxWidth()
      .padding(top = Space.xs)
      .clip(RoundedCornerShape(Radii.md))
      .background(bg3)
      .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md))
      .padding(horizontal = Space.md, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the field all the width left after the save label.
    Box(Modifier.weight(1f)) {
      // the placeholder shows only while the field is empty; the field is drawn after it in the
      // same box, so typed text and the cursor sit on top of it.
      if (value.isEmpty() && placeholder.isNotEmpty()) {
        Text(placeholder, maxLines = 1, style = Type.body.copy(color = textLo))
      }
      BasicTextField(
        value = value,
        onValueChange = onValue,
        singleLine = true,
        textStyle = Type.body,
        cursorBrush = SolidColor(accent),
        keyboardOptions = KeyboardOptions(
          capitalization = KeyboardCapitalization.None,
          imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = { onCommit() }),
        modifier = Modifier.fillMaxWidth(),
      )
    }
    Text(
      "save",
      style = Type.button,
      modifier = Modifier.clickable { onCommit() },
    )
  }
}

/** open the system share sheet with the invite link. */
private fun shareInvite(ctx: Context, name: String, nodeId: String) {
  val send = Intent(Intent.ACTION_SEND).apply {
    type = "text/plain"
    // the name is wrapped in curly quotes, with the link on its own line.
    putExtra(Intent.EXTRA_TEXT, "join \u201C$name\u201D on Constellations:\n${inviteShareUrl(nodeId)}")
  }
  // any failure to launch the chooser is caught and dropped, so the caller gets no signal and
  // nothing is shown when sharing can't start.
  runCatching { ctx.startActivity(Intent.createChooser(send, "invite")) }
}
