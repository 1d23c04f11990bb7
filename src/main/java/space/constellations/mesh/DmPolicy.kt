package space.constellations.mesh

/** Who may whisper you; `key` is its stored name. */
enum class DmPolicy(val key: String) {
    ANYONE("anyone"),
    /** People who share a constellation with you, or whom you have verified. */
    KNOWN("known"),
    NOBODY("nobody"),
}
