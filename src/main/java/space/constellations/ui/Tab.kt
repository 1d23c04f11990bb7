package space.constellations.ui

/** The three surfaces: the list of rooms, the open chat, the galaxy map. */
enum class Tab { SKY, CHAT, MAP }
