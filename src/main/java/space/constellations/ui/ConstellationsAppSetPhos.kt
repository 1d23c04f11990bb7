package space.constellations.ui

import space.constellations.mesh.Phos
import space.constellations.mesh.Settings

internal object ConstellationsAppSetPhos : Function1<Phos, Unit> {
      override fun invoke(it: Phos) {
        // Copies the current settings with only the palette replaced, so every other field carries over
        // unchanged.
        Settings.update { copy(palette = it) }
      }
    }
