/*
 * Wraps a level-cycling callback in a lambda that forwards each call unchanged.
 */
package space.constellations.ui

private fun CycleLevelClick(onCycleLevel: () -> Unit): () -> Unit = { onCycleLevel() }
