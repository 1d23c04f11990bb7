package space.constellations.mesh

import org.json.JSONObject

// Unlocking sealed nodes, and what this phone keeps of the people it meets: who is verified,
// which changed key is trusted.

/**
 * Opens a sealed node with its passphrase: the derived key must carry the node's key id. The key
 * is kept, and the messages that arrived locked are opened. False for a wrong passphrase.
 */
fun MeshEngine.unlockNode(id: String, passphrase: String): Boolean {
    val kid = op { nodes[id]?.kid } ?: return false
    // PBKDF2 takes a moment: derived outside the engine's lock
    val key = NodeCrypto.deriveKey(id, passphrase)
    if (NodeCrypto.kidOf(key) != kid) return false
    op {
        roomKeys[id] = key
        saveRoomKeys()
        history.filterKeys { nodeOfChannel(it) == id }.forEach { (ch, list) ->
            val locked = list.filter { it.locked }
            if (locked.isEmpty()) return@forEach
            list.removeAll(locked)
            saveHistory(ch)
            // a locked message keeps its whole envelope in lane: it is received again, now openable
            locked.forEach { m ->
                m.lane?.let { receive(JSONObject(it), if (m.viaRelay) Via.Beacon("") else Via.Endpoint(""), fromHistory = true) }
            }
        }
        recompute()
    }
    return true
}

/** Marks a person as verified (their key checked in person), or takes it back. */
fun MeshEngine.setVerified(deviceId: String, on: Boolean) = op {
    if (on) verified += deviceId else verified -= deviceId
    saveVerified()
    recompute()
}

/**
 * Pins the key a person now presents in place of the one pinned before. A verification was of
 * the old key, so it goes.
 */
fun MeshEngine.trustNewKey(deviceId: String) = op {
    val pk = presentedKeys[deviceId] ?: return@op
    pinnedKeys[deviceId] = pk
    saveKeys()
    keyChanged -= deviceId
    verified -= deviceId
    saveVerified()
    recompute()
}
