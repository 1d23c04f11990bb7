package space.constellations.ui

import space.constellations.mesh.Settings

private object ToggleCompactAction : () -> Unit {
    override fun invoke() {
        // Toggles rather than sets, so two calls leave compact as it started.
        Settings.update(ToggleCompactTransform)
    }
}
