/*
 * Compares files by last-modified milliseconds, ascending; files with equal times compare as
 * equal.
 */
package space.constellations.mesh

import java.io.File

/** Oldest first. */
internal class PruneMediaSortedBy : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
