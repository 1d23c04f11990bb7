/*
 * Adapts the kick callback into a no-argument action that passes the person's device id with
 * false, unlike the ban action's true.
 */
package space.constellations.ui

import space.constellations.mesh.Person

private class KickMemberAction(private val onKick: (String, Boolean) -> Unit, private val person: Person) : () -> Unit {
    override fun invoke() = onKick(person.deviceId, false)
}
