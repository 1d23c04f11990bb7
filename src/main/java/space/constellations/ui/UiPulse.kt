package space.constellations.ui

/** A message flash on the map: drawn from [at] (System.nanoTime) for 1.9 s. */
data class UiPulse(val nodeId: String, val originId: String, val at: Long)
