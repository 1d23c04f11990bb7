/*
 * Runs an update check using the current beacons preference and a fixed version string.
 */
package space.constellations.ui

import androidx.compose.runtime.State
import space.constellations.Updates
import space.constellations.mesh.Prefs

internal suspend fun checkForUpdate(prefs: State<Prefs>) { Updates.check(prefs.value.beacons, "v125") }
