/*
 * Draws a voice panel while this device is in a voice channel, and nothing otherwise. It lists
 * this device and every known person in the same channel, each ringed while their level or talking
 * state says they speak. Tapping a person opens an inline menu, with a disconnect choice shown
 * only to the node's owner or mods. Audio levels are not snapshot state, so a 100 ms ticker is
 * read during composition to force a fresh look. The bottom row toggles talking, speaker or
 * earpiece, leaves voice, or hides the panel.
 */
package space.constellations.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import space.constellations.mesh.GraphState
import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Person
import space.constellations.mesh.Prefs
import space.constellations.mesh.isTalking
import space.constellations.mesh.levelOf
import space.constellations.mesh.nodeOfChannel
import space.constellations.mesh.setSpeaker
import space.constellations.mesh.startTalking
import space.constellations.mesh.stopTalking

/**
 * Who is in the voice channel, ringed while they speak; talk, speaker or earpiece, leave. Tapping
 * someone opens their menu: mute them here, or (owner and mods) take them off voice.
 */
@Composable
internal fun VoiceHud(engine: MeshEngine, s: GraphState, p: Prefs, ov: Overlays) {
    // Without a voice channel the composable returns at once and draws nothing.
    val ch = s.self.voiceChannelId ?: return
    val nodeId = nodeOfChannel(ch)
    // May be null when the node is not in the state; the title then falls back to the raw node id.
    val node = s.nodes.firstOrNull { it.id == nodeId }
    // Seeded from prefs only when first remembered; a later change to speakerDefault does not
    // reset it while the panel stays composed.
    val speaker = remember { mutableStateOf(p.speakerDefault) }
    // Person whose menu is open; null hides the menu.
    val menu = remember { mutableStateOf<Person?>(null) }
    // levels move with the audio, not with the state: look again ten times a second
    val tick = remember { mutableLongStateOf(0L) }
    // Keyed on the channel, so joining another channel restarts the ticker; it runs until the
    // panel leaves composition.
    LaunchedEffect(ch) { while (true) { delay(100); tick.longValue++ } }
    // Reading the value subscribes this composable to the ticker, so every increment recomposes it
    // and re-reads levelOf and isTalking.
    tick.longValue
    // This device comes first; others are matched by the same voice channel id.
    val inVoice = listOf(s.self) + s.people.filter { it.voiceChannelId == ch }
    Column(
        Modifier.fillMaxWidth().padding(Space.sm).clip(RoundedCornerShape(Radii.md)).background(bg2)
            .border(1.dp, borderSubtle, RoundedCornerShape(Radii.md)).padding(Space.md),
    ) {
        Text("◉ voice · ${node?.name ?: nodeId}", style = Type.label.copy(color = Live))
        Row(Modifier.padding(vertical = Space.sm), horizontalArrangement = Arrangement.spacedBy(Space.md)) {
            inVoice.forEach { who ->
                Column(
                    Modifier.clickable(enabled = !who.isSelf) { menu.value = who },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Ringed when the level is above 0.08, or, for this device only, whenever the
                    // engine reports talking.
                    Sigil(who.deviceId, 28.dp, speaking = engine.levelOf(who.deviceId) > 0.08f || (who.isSelf && engine.isTalking()))
                    Text(if (who.isSelf) "you" else who.name, style = Type.meta)
                }
            }
        }
        menu.value?.let { who ->
            Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
                Text(who.name, style = Type.body, modifier = Modifier.weight(1f))
                MiniAction("mute here", onClick = VoiceHudLocalMuteAction(engine, who, menu))
                // Shown only when the node is known and this device is its owner or one of its
                // mods.
                if (node != null && (node.ownerId == s.self.deviceId || s.self.deviceId in node.mods))
                    MiniAction("disconnect", danger, VoiceHudDisconnectAction(nodeId, engine, who, menu))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
            SheetButton(if (engine.isTalking()) "■ stop talking" else "● talk") {
                if (engine.isTalking()) engine.stopTalking() else engine.startTalking()
                // Bumped so the button label flips at once instead of waiting up to 100 ms for the
                // ticker.
                tick.longValue++
            }
            SheetButton(if (speaker.value) "speaker" else "earpiece") {
                // The local flag is flipped first and its new value is then passed to the engine,
                // keeping label and routing in step.
                speaker.value = !speaker.value; engine.setSpeaker(speaker.value)
            }
            SheetButton("leave voice", VoiceLeaver(engine))
            // Only hides the panel; the voice session is left running.
            SheetButton("—") { ov.showVoiceHud = false }
        }
    }
}
