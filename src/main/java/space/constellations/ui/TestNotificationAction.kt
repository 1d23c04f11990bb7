/*
 * Click handler that asks the given MeshEngine to fire a test notification.
 */
package space.constellations.ui

import space.constellations.mesh.MeshEngine

class TestNotificationAction(private val engine: MeshEngine) : () -> Unit { override fun invoke() { engine.fireTestNotification() } }
