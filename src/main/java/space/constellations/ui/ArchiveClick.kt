/*
 * Wraps an archive callback in a lambda that forwards each call unchanged.
 */
package space.constellations.ui

private fun ArchiveClick(onArchive: () -> Unit): () -> Unit = { onArchive() }
