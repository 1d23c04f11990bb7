/*
 * Takes the index of a chosen budget and passes a BudgetSelection for it to Settings.update.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

internal class BudgetChangeHandler(
    private val budgets: List<Int>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        Settings.update(BudgetSelection(budgets, index))
    }
}
