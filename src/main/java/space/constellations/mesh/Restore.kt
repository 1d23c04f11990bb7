package space.constellations.mesh

/**
 * Takes on the identity a recovery phrase holds: the engine stops, the seed is replaced, and the
 * engine starts again (when it was running) speaking as the restored device, which it reads from
 * [Identity.deviceId]. A wrong phrase changes nothing and gives false.
 */
fun MeshEngine.restoreIdentity(phrase: String): Boolean {
    if (Identity.phraseToSeed(phrase) == null) return false
    val was = running
    stop()
    val ok = Identity.restoreFromPhrase(ctx, phrase)
    if (was) start()
    op { recompute() }
    return ok
}
