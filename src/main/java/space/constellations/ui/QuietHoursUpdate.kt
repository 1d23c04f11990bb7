/*
 * Sets both quiet-hour bounds in one copy, driven by a single flag.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

class QuietHoursUpdate(
    private val on: Boolean
) : (Prefs) -> Prefs {
    override fun invoke(it: Prefs): Prefs {
        // With on true, both bounds become -1; with on false, they become 1320 (22*60) and 420
        // (7*60) minutes.
        return it.copy(
            quietFrom = if (on) {
                -1
            } else {
                22 * 60
            },
            quietTo = if (on) {
                -1
            } else {
                7 * 60
            }
        )
    }
}
