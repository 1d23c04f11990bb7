/*
 * Adapts the kick callback into a no-argument action that passes the person's device id with true,
 * where the kick action passes false.
 */
package space.constellations.ui

import space.constellations.mesh.Person

private class BanMemberAction(private val onKick: (String, Boolean) -> Unit, private val person: Person) : () -> Unit {
    override fun invoke() = onKick(person.deviceId, true)
}
