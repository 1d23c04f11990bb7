/*
 * Appends a marker to the person's name for link values 1, 2 or 3; for example, link 2 gives "name
 * =", and any other value leaves the name bare.
 */
package space.constellations.ui

import space.constellations.mesh.Person

internal object PersonDiagnosticFormatter : (Person) -> CharSequence {
    override fun invoke(p: Person): CharSequence =
        "${p.name}${when (p.link) { 1 -> " -"; 2 -> " ="; 3 -> " \u2261"; else -> "" }}"
}
