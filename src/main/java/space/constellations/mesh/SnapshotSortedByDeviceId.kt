/*
 * Orders people by deviceId ascending, using that field's natural ordering.
 */
package space.constellations.mesh

internal class SnapshotSortedByDeviceId : Comparator<Person> {
    override fun compare(a: Person, b: Person): Int = compareValues(a.deviceId, b.deviceId)
}
