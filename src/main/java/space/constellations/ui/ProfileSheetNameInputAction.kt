/*
 * Stores each edit of the profile name, keeping only its first 18 characters.
 */
package space.constellations.ui

import androidx.compose.runtime.MutableState

internal class ProfileSheetNameInputAction(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setProfileSheetName(nameState, value.take(18))
    }
}
