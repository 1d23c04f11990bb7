package space.constellations.ui

/** Toggle-event handler; runs the toggle callback. */
internal class ConstellationSheetToggleEvent(
    /** Callback that toggles the event. */
    private val onToggleEvent: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Holds no state; which event is toggled is up to onToggleEvent.
        onToggleEvent()
    }
}
