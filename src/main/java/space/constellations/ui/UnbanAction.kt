/*
 * Binds an id to the unban callback so it can run without arguments.
 */
package space.constellations.ui

private class UnbanAction(private val onUnban: (String) -> Unit, private val id: String) : () -> Unit {
    override fun invoke() = onUnban(id)
}
