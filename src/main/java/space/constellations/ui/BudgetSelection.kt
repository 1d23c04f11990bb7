/*
 * Returns a copy of Prefs with mediaBudgetMb set to budgets[index]; an out-of-range index makes
 * the lookup throw.
 */
package space.constellations.ui

import space.constellations.mesh.Prefs

internal class BudgetSelection(
    private val budgets: List<Int>,
    private val index: Int
) : (Prefs) -> Prefs {
    override fun invoke(s: Prefs): Prefs = s.copy(mediaBudgetMb = budgets[index])
}
