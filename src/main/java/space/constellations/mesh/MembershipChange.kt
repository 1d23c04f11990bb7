package space.constellations.mesh

/** What a membership operation changed. [join]/[leave] are 1- or 0-element lists. */
data class MembershipChange(
    val subscribed: Set<String>,
    val focused: String?,
    val join: List<String> = emptyList(),
    val leave: List<String> = emptyList(),
    val evicted: String? = null,
)
