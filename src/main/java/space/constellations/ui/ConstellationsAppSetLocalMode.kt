package space.constellations.ui

import space.constellations.mesh.NetMode
import space.constellations.mesh.Prefs

internal object ConstellationsAppSetLocalMode : Function1<Prefs, Prefs> {
      /**
       * Returns a copy with net forced to LOCAL and all other preference fields untouched.
       */
      override fun invoke(it: Prefs) = it.copy(net = NetMode.LOCAL)
    }
