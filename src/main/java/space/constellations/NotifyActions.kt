package space.constellations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.RemoteInput

import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.Settings

/**
 * Broadcast receiver for the message notification actions. Fires
 * for: (a) the "reply" action's RemoteInput, (b) the "mark read"
 * action, (c) the delete intent when the notification is dismissed.
 *
 * No Activity is involved — `RemoteInput` lets the system hand back
 * the text and the receiver hands it to the engine.
 */
class NotifyActions : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The receiver's own context is short-lived; the application context is what gets passed
        // on to notification and engine calls.
        val ctx = context.applicationContext
        // Both extras are required. A broadcast missing either is ignored.
        val nodeId = intent.getStringExtra(Notifications.EXTRA_NODE) ?: return
        val channelId = intent.getStringExtra(Notifications.EXTRA_CHANNEL) ?: return

        when (intent.action) {
            ACTION_CLEAR -> {
                Notifications.clear(ctx, channelId)
            }
            ACTION_READ -> {
                runCatching {
                    // Init runs first because a process can be started just to deliver this
                    // broadcast.
                    Settings.init(ctx); Engine.get(ctx).markRead(channelId)
                }
                // Runs even if markRead threw, so the notification still goes away.
                Notifications.clear(ctx, channelId)
            }
            ACTION_REPLY -> {
                val results = RemoteInput.getResultsFromIntent(intent)
                val text = results?.getCharSequence(Notifications.KEY_REPLY)?.toString()?.trim().orEmpty()
                if (text.isEmpty()) return // empty submit — never send a blank message
                // A failure in init or sending is caught; the reply is then not echoed below.
                val sent = runCatching {
                    Settings.init(ctx); Identity.init(ctx)
                    val engine = Engine.get(ctx)
                    engine.sendChatTo(nodeId, channelId, text)
                    engine.markRead(channelId)
                }.isSuccess
                // Add the reply to the MessagingStyle thread so the user sees
                // their own message in the conversation.
                if (sent) runCatching { Notifications.noteSelfReply(ctx, channelId, text) }
            }
        }
    }

    companion object {
        /**
         * These strings are set by Notifications.actionIntent, and onReceive dispatches on them.
         */
        const val ACTION_REPLY = "space.constellations.REPLY"
        const val ACTION_READ  = "space.constellations.MARK_READ"
        const val ACTION_CLEAR = "space.constellations.CLEAR"
    }
}
