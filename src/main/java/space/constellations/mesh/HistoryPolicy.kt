package space.constellations.mesh

/** What a newly joined member receives of a node's history. */
enum class HistoryPolicy { FULL, FROM_JOIN, NONE }
