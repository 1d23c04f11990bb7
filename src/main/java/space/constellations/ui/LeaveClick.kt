/*
 * Wraps a leave callback in a lambda that forwards each call unchanged.
 */
package space.constellations.ui

private fun LeaveClick(onLeave: () -> Unit): () -> Unit = { onLeave() }
