/*
 * Compares lowercased names, so "Ann" and "ann" compare as equal and return 0.
 */
package space.constellations.ui

import space.constellations.mesh.Person

// Case-insensitive name order.
internal class PersonNameComparator : Comparator<Person> {
    override fun compare(a: Person, b: Person) = compareValues(a.name.lowercase(), b.name.lowercase())
}
