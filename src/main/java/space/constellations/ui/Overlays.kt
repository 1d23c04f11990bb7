/*
 * Holds which overlays are open as Compose snapshot state, so any composable that reads a field
 * recomposes when that field changes. Boolean flags each switch one view by name, all starting
 * false. The fields are independent: setting one never clears another, so callers decide which
 * overlays may be open together and reset them themselves.
 */
package space.constellations.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import space.constellations.mesh.Node
import space.constellations.mesh.Person

class Overlays {
    var showCreate by mutableStateOf(false)
    var showCfg by mutableStateOf(false)
    var showSearch by mutableStateOf(false)
    var showPhrase by mutableStateOf(false)
    var showRestore by mutableStateOf(false)
    var showVoiceHud by mutableStateOf(false)
    var showRadar by mutableStateOf(false)
    var showReach by mutableStateOf(false)
    var showPeople by mutableStateOf(false)
    var showSaved by mutableStateOf(false)
    var showSwitcher by mutableStateOf(false)
    var showWhatsNew by mutableStateOf(false)
    var showRecents by mutableStateOf(false)
    var nearbyDismissed by mutableStateOf(false)
    var showArchived by mutableStateOf(false)
    var pasteInvite by mutableStateOf(false)
    var showPowerNote by mutableStateOf(false)
    var manageMembers by mutableStateOf(false)
    var showMembers by mutableStateOf(false)
    var showNodeSheet by mutableStateOf(false)
    /**
     * From here on, fields start as null and hold a string id, a Node or a Person rather than a
     * flag, with null meaning nothing is set.
     */
    var jumpMsgId by mutableStateOf<String?>(null)
    var highlight by mutableStateOf<String?>(null)
    var lastChatNode by mutableStateOf<String?>(null)
    var mediaFor by mutableStateOf<String?>(null)
    var fullImage by mutableStateOf<String?>(null)
    var inviteFor by mutableStateOf<Node?>(null)
    var unlockNode by mutableStateOf<Node?>(null)
    var skyActionNode by mutableStateOf<Node?>(null)
    var profilePerson by mutableStateOf<Person?>(null)
    var beaconFor by mutableStateOf<String?>(null)
}
