package space.constellations.mesh

/** When the network (re)appears, kick every live beacon. */
internal fun MeshEngine.kickBeacons() = beacons.values.forEach { it.kick() }
