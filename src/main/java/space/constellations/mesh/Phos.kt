package space.constellations.mesh

/** Display colour; `key` is its stored name. */
enum class Phos(val key: String) { ICE("ice"), GREEN("green"), AMBER("amber"), WHITE("white") }
