package space.constellations.mesh

import java.util.LinkedHashSet

/**
 * Pure constellation-membership state: the set of constellations this device has joined, and which
 * one is focused. `join` caps at [limit] and evicts the oldest. No I/O, no Android: pure and
 * unit-testable; callers act on the resulting [MembershipChange].
 */
class Membership(private val limit: Int = 8) {
    /**
     * Insertion order defines "oldest": re-joining an existing id does not move it, so eviction
     * follows first join, not recent use.
     */
    private val subs = LinkedHashSet<String>()
    private var focus: String? = null

    val subscribed: Set<String> get() = subs.toSet()
    val focused: String? get() = focus
    fun isSubscribed(id: String) = id in subs

    /** Initialize from an existing set without touching focus. */
    fun restore(ids: Collection<String>) {
        // Keeps the first limit ids in iteration order; focus is left as is and may name an id no
        // longer subscribed.
        subs.clear(); for (id in ids.take(limit)) subs.add(id)
    }

    /** Join: subscribe + focus. Idempotent; evicts oldest at the cap. */
    fun join(id: String): MembershipChange {
        var added = false
        var evicted: String? = null
        val leaves = mutableListOf<String>()
        if (subs.add(id)) {
            added = true
            while (subs.size > limit) {
                val eldest = subs.firstOrNull() ?: break
                subs.remove(eldest); leaves += eldest; evicted = eldest
            }
        }
        focus = id
        return MembershipChange(subs.toSet(), focus, join = if (added) listOf(id) else emptyList(), leave = leaves, evicted = evicted)
    }

    /** Point focus at an already-subscribed constellation. Joins it if missing. */
    fun focus(id: String): MembershipChange {
        if (id !in subs) return join(id)
        focus = id
        return MembershipChange(subs.toSet(), focus)
    }

    /** Leave voluntarily. If we left the focused one, move focus to the most recent remaining. */
    fun leave(id: String): MembershipChange {
        if (!subs.remove(id)) return MembershipChange(subs.toSet(), focus)
        // The last entry is the most recently joined survivor; null when nothing remains.
        if (focus == id) focus = subs.lastOrNull()
        return MembershipChange(subs.toSet(), focus, leave = listOf(id))
    }
}
