/*
 * No-argument action that flips the public-listing preference through Settings.update.
 */
package space.constellations.ui

import space.constellations.mesh.Settings

private object PublishListingAction : () -> Unit {
    override fun invoke() = Settings.update(TogglePublicListing)
}
