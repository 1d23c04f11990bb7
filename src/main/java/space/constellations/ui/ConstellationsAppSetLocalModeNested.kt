package space.constellations.ui

import space.constellations.mesh.NetMode
import space.constellations.mesh.Prefs

internal object ConstellationsAppSetLocalModeNested : Function1<Prefs, Prefs> {
              /**
               * Performs the same transform as ConstellationsAppSetLocalMode, setting net to
               * LOCAL.
               */
              override fun invoke(it: Prefs) = it.copy(net = NetMode.LOCAL)
            }
