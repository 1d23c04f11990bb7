package space.constellations.mesh

/** Network mode: local only, or online. */
enum class NetMode(val key: String) {
    /**
     * key holds each mode's lowercase string form: "local" or "online".
     */
    LOCAL("local"), ONLINE("online")
}
