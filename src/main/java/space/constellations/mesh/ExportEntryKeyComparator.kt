package space.constellations.mesh

/**
 * Orders map entries by their String key in ascending natural order, which is case-sensitive.
 */
internal class ExportEntryKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(a: Map.Entry<String, *>, b: Map.Entry<String, *>) =
        compareValues(a.key, b.key)
}
