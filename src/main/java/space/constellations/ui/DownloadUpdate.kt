/*
 * Downloads the update an Available state describes; callers must pass that state, or the cast
 * throws.
 */
package space.constellations.ui

import android.content.Context
import space.constellations.Updates

internal suspend fun downloadUpdate(ctx: Context, u: Updates.State) { Updates.download(ctx, (u as Updates.State.Available).info) }
