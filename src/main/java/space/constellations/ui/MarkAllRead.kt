/*
 * Callable that forwards each invocation to the engine's markAllRead operation.
 */
package space.constellations.ui

import space.constellations.mesh.MeshEngine

internal class MarkAllRead(
    private val engine: MeshEngine,
) : (() -> Unit) {
    override fun invoke() { engine.markAllRead() }
}
