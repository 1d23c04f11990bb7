/*
 * Stores each collected mesh-engine notice in a Compose state holder for display.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import space.constellations.mesh.MeshEngine

internal class ConstellationsAppToastCollector(
  private val toastState: MutableState<MeshEngine.Notice?>,
) : FlowCollector<MeshEngine.Notice> {
    override suspend fun emit(value: MeshEngine.Notice) {
        // Overwrites the state, so only the newest notice is kept.
        toastState.value = value
      }
  }
