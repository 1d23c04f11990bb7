package space.constellations.mesh

/** How you're reaching someone. Never a deliverability promise. */
enum class Reach { HERE, MESH, RELAY, LOST }
