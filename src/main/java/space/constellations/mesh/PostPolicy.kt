package space.constellations.mesh

/** Who may post in a channel. */
enum class PostPolicy { EVERYONE, MODS }
