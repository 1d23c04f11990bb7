package space.constellations.mesh

/** Per-node notification level. */
enum class NotifLevel { ALL, MENTIONS, NONE }
