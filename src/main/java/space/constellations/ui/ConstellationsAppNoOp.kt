/*
 * An empty zero-argument callback for wherever a Unit-returning action is required.
 */
package space.constellations.ui

internal object ConstellationsAppNoOp : Function0<Unit> {
    override fun invoke() {}
  }
