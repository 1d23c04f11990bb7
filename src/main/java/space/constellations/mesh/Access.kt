/*
 * Enumerates three access levels, OPEN, INVITE and SEALED, in this declared order.
 */
package space.constellations.mesh

enum class Access {
    OPEN,
    INVITE,
    SEALED
}
