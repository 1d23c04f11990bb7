/*
 * Holds a callback that takes no arguments and does nothing.
 */
package space.constellations.ui

private val SkyRowNoop: () -> Unit = {}
