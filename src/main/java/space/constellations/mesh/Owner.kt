package space.constellations.mesh

// What a node's owner (and its mods, where they may) change of it. Each change goes out signed as
// node_create (see ownerUpdate); removals go out as signed kicks.

fun MeshEngine.renameNode(id: String, name: String) = op {
    val t = name.trim()
    if (t.isNotEmpty()) ownerUpdate(id) { it.copy(name = t) }
}

fun MeshEngine.setTopic(id: String, topic: String) = op { ownerUpdate(id) { it.copy(topic = topic.trim()) } }
fun MeshEngine.setWelcome(id: String, text: String) = op { ownerUpdate(id) { it.copy(welcome = text.trim()) } }
fun MeshEngine.setRules(id: String, text: String) = op { ownerUpdate(id) { it.copy(rules = text.trim()) } }
fun MeshEngine.setHue(id: String, hue: Float?) = op { ownerUpdate(id) { it.copy(hue = hue) } }

/** Anchored: the beacons keep the node's history, so it outlives its host. */
fun MeshEngine.setAnchor(id: String, on: Boolean) = op { ownerUpdate(id) { it.copy(persistent = on) } }

fun MeshEngine.setPostPolicy(id: String, p: PostPolicy) = op { ownerUpdate(id) { it.copy(postPolicy = p) } }
fun MeshEngine.setSlowMode(id: String, sec: Int) = op { ownerUpdate(id) { it.copy(slowModeSec = sec.coerceAtLeast(0)) } }
fun MeshEngine.setHistoryPolicy(id: String, h: HistoryPolicy) = op { ownerUpdate(id) { it.copy(historyPolicy = h) } }

/** Keeps messages [days] days (0: forever); older ones go at once. */
fun MeshEngine.setRetainDays(id: String, days: Int) = op {
    if (ownerUpdate(id) { it.copy(retainDays = days.coerceAtLeast(0)) }) { pruneRetention(); recompute() }
}

/**
 * Who may come in. Sealing derives the node's key from [passphrase] and names it by its kid, so
 * from then on the node's messages are sealed; by invite, those already in stay allowed.
 */
fun MeshEngine.setAccess(id: String, access: Access, passphrase: String) = op {
    when (access) {
        Access.SEALED -> {
            if (passphrase.isBlank()) return@op toast("a sealed constellation needs a passphrase")
            val key = NodeCrypto.deriveKey(id, passphrase)
            if (ownerUpdate(id) { it.copy(access = access, kid = NodeCrypto.kidOf(key)) }) { roomKeys[id] = key; saveRoomKeys() }
        }
        else -> ownerUpdate(id) { n ->
            n.copy(access = access, kid = null, allowed = if (access == Access.INVITE) n.allowed + members[id].orEmpty() - n.ownerId else n.allowed)
        }
    }
}

fun MeshEngine.admit(id: String, deviceId: String) = op { ownerUpdate(id) { it.copy(pending = it.pending - deviceId, allowed = it.allowed + deviceId) } }
fun MeshEngine.revoke(id: String, deviceId: String) = op { ownerUpdate(id) { it.copy(allowed = it.allowed - deviceId) } }
fun MeshEngine.setMod(id: String, deviceId: String, on: Boolean) = op {
    ownerUpdate(id) { it.copy(mods = if (on) it.mods + deviceId else it.mods - deviceId) }
}

/** Hands the node to [deviceId]; you keep your place but not the owner's controls. */
fun MeshEngine.transferOwner(id: String, deviceId: String) = op { ownerUpdate(id) { it.copy(ownerId = deviceId, mods = it.mods - deviceId) } }

fun MeshEngine.unban(id: String, deviceId: String) = op { ownerUpdate(id) { it.copy(banned = it.banned - deviceId) } }

/** Removes someone from a node (and with [ban], keeps them out): the owner anyone, a mod members. */
fun MeshEngine.kick(id: String, deviceId: String, ban: Boolean) = op {
    val n = nodes[id] ?: return@op
    val me = Identity.deviceId
    if (!(n.ownerId == me || (me in n.mods && deviceId != n.ownerId && deviceId !in n.mods))) return@op toast("you can't remove them")
    emit(Protocol.T_KICK, jsonOf("nodeId" to id, "target" to deviceId, "ban" to ban), id)
    members[id]?.remove(deviceId)
    if (ban && n.ownerId == me) ownerUpdate(id) { it.copy(banned = it.banned + deviceId, allowed = it.allowed - deviceId) }
    recompute()
}

/** Ends a node you own, for everyone: it is closed on every phone and the beacons forget it. */
fun MeshEngine.closeNode(id: String) = op {
    val n = nodes[id] ?: return@op
    if (n.ownerId != Identity.deviceId) return@op toast("only the owner can close ${n.name}")
    emit(Protocol.T_NODE_CLOSE, jsonOf("nodeId" to id), id)
    deleteLocked(id)
    recompute()
}

/**
 * Gets a node ready for no signal: its recent history is pulled, and its members' keys are pinned
 * (each presence pins its sender's; ours goes out so they pin it too). It is ready when the history
 * comes (an unanchored node's owner holds it already); with no beacon up nothing can come.
 */
fun MeshEngine.prepareOffline(id: String) = op {
    val n = nodes[id] ?: return@op
    if (beacons.values.none { it.isUp() }) return@op toast("could not prepare ${n.name} for offline: no beacon is up")
    emit(Protocol.T_HISTORY_REQ, jsonOf("nodeId" to id, "since" to 0L), id)
    sendPresence()
    if (n.ownerId == Identity.deviceId && !n.persistent) { offlineReadyAt[id] = System.currentTimeMillis(); saveOffline() }
    else preparing += id
    recompute()
}
