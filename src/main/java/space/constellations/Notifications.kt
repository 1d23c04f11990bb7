package space.constellations

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Icon
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.graphics.drawable.IconCompat

import space.constellations.mesh.MeshEngine
import space.constellations.mesh.Settings

/**
 * Threaded, conversation-backed notifications: one MessagingStyle
 * notification per channel with inline reply and mark-read actions, a
 * group summary, and on API 30+ a conversation shortcut plus a bubble.
 */
object Notifications {

    /**
     * Below the 100 floor of idFor, so the summary never shares an ID with a channel notification.
     */
    private const val SUMMARY_ID = 11

    /** Group key shared by every message notification and the summary. */
    private const val GROUP = "asterism.messages"

    /** Person key used for our own lines in a thread. */
    private const val SELF_KEY = "self"

    /** One message line in a channel's thread. */
    private data class Line(
        val text: String,
        val ts: Long,
        val name: String,
        val key: String,
    )

    // Recent messages per channel — feeds the MessagingStyle history.
    private val threads = HashMap<String, MutableList<Line>>()
    // Last ping per channelId so inline-reply can re-render the thread
    // without needing to embed the whole Ping as PendingIntent extras.
    private val lastPing = HashMap<String, MeshEngine.Ping>()

    /**
     * RemoteInput result key; NotifyActions reads the reply text back under this same key.
     */
    const val KEY_REPLY = "asterism.reply"

    // Loud channel for high-importance pings, quiet one for the rest.
    const val CHANNEL_LOUD = "social_v3"
    /**
     * Channel settings are fixed once created, so changing sound or importance needs a new ID
     * here, with the old ID added to the deletions in ensureChannels.
     */
    const val CHANNEL_QUIET = "messages_v3"

    /**
     * Extras read back by NotifyActions and MainActivity to find the node and channel.
     */
    const val EXTRA_CHANNEL = "asterism.channelId"
    const val EXTRA_NODE = "asterism.nodeId"

    /**
     * Masking the sign bit keeps the hash non-negative, so IDs fall in 100..100099. For example,
     * hashCode -1 masks to 2147483647, and 2147483647 % 100000 + 100 = 83747.
     */
    private fun idFor(channelId: String): Int =
        (channelId.hashCode() and 0x7fff_ffff) % 100000 + 100

    /**
     * Creates each channel only when absent, so repeated calls are cheap. The old-channel
     * deletions run only alongside that first creation.
     */
    fun ensureChannels(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_LOUD) == null) {
            val ch = NotificationChannel(CHANNEL_LOUD, "Mentions & whispers", NotificationManager.IMPORTANCE_HIGH).apply {
                // Both channels are silent. The only audible cue is the signature tone played in
                // post.
                setSound(null, null); enableVibration(false)
            }
            mgr.createNotificationChannel(ch)
            // One-shot migration off the superseded channels.
            runCatching { mgr.deleteNotificationChannel("social"); mgr.deleteNotificationChannel("social_v2") }
        }
        if (mgr.getNotificationChannel(CHANNEL_QUIET) == null) {
            val ch = NotificationChannel(CHANNEL_QUIET, "Messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(null, null); enableVibration(false)
            }
            mgr.createNotificationChannel(ch)
            runCatching { mgr.deleteNotificationChannel("messages"); mgr.deleteNotificationChannel("messages_v2") }
        }
    }

    fun post(ctx: Context, ping: MeshEngine.Ping) {
        // The line is added before rendering so the new message is part of the history that render
        // draws.
        add(ctx, ping.channelId, Line(ping.text, ping.ts, ping.senderName, ping.senderId))
        render(ctx, ping)
        // Signature tone for the sender, if enabled; the "test" sender stays silent.
        if (Settings.flow.value.signatureTones
            && ping.senderId.isNotEmpty() && ping.senderId != "test") {
            // A playback failure is swallowed, so it cannot undo or interrupt the notification
            // already posted.
            runCatching { SignaturePlayer.play(ctx, ping.senderId) }
        }
    }

    /** Record our own reply into the thread and re-render. [NotifyActions]
     *  invokes this after sending an inline reply, so the reply appears in
     *  the conversation. */
    fun noteSelfReply(ctx: Context, channelId: String, text: String) {
        // Threads and pings live only in memory. After clear or a process restart there is no
        // ping, and the reply is not echoed.
        val last = lastPing[channelId] ?: return
        add(ctx, channelId, Line(text, System.currentTimeMillis(), selfName(ctx), SELF_KEY))
        // Render identical to the inbound ping so key fields (nodeId,
        // conversation, direct) survive — PendingIntents capture them.
        render(ctx, last.copy())
    }

    private fun add(ctx: Context, channelId: String, line: Line) {
        val t = threads.getOrPut(channelId) { mutableListOf() }
        // Keeps the newest 8 lines; the oldest drop first.
        t.add(line); while (t.size > 8) t.removeAt(0)     // small rolling window
    }

    private fun render(ctx: Context, ping: MeshEngine.Ping) {
        ensureChannels(ctx)
        // Stored before building so noteSelfReply can re-render this channel later.
        lastPing[ping.channelId] = ping
        val id = idFor(ping.channelId)
        // Null below API 30 or when the push fails. Null skips both setShortcutId and the bubble.
        val shortcutId = shortcut(ctx, ping)

        val me = Person.Builder().setName(selfName(ctx)).setKey(SELF_KEY).build()
        val style = NotificationCompat.MessagingStyle(me)
            .setConversationTitle(if (ping.direct) null else ping.conversation)
            .setGroupConversation(!ping.direct)

        // History is re-added on every render, so hidePreviews masks past lines too, not just the
        // newest one.
        threads[ping.channelId].orEmpty().forEach { m ->
            val who = if (m.key == SELF_KEY) null else personFor(m.name, m.key)
            style.addMessage(
                if (Settings.flow.value.hidePreviews) "new message" else m.text,
                m.ts, who
            )
        }

        // The loud flag picks both the channel and the priority, keeping the two consistent.
        val builder = NotificationCompat.Builder(ctx, if (ping.loud) CHANNEL_LOUD else CHANNEL_QUIET)
            .setSmallIcon(R.drawable.ic_stat_mesh)
            .setStyle(style)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(if (ping.loud) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setWhen(ping.ts)
            .setShowWhen(true)
            .setGroup(GROUP)
            .setContentIntent(openIntent(ctx, ping, id))
            .setDeleteIntent(actionIntent(ctx, ping, NotifyActions.ACTION_CLEAR, id))
            .addAction(replyAction(ctx, ping, id))
            .addAction(NotificationCompat.Action.Builder(
                R.drawable.ic_stat_mesh, "mark read",
                actionIntent(ctx, ping, NotifyActions.ACTION_READ, id)
            ).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
             .setShowsUserInterface(false)
             .build())

        if (shortcutId != null) builder.setShortcutId(shortcutId)

        // Bubble metadata needs the conversation shortcut, so only on API 30+
        // once the shortcut has been pushed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && shortcutId != null) {
            // Offset by 70000 so the bubble's request code stays apart from openIntent's. Bubble
            // intents must be mutable.
            val bubbleIntent = PendingIntent.getActivity(
                ctx, 70000 + id,
                Intent(ctx, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra(EXTRA_NODE, ping.nodeId)
                    .putExtra(EXTRA_CHANNEL, ping.channelId),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Desired height is in dp.
            builder.setBubbleMetadata(
                NotificationCompat.BubbleMetadata.Builder(
                    bubbleIntent,
                    IconCompat.createWithAdaptiveBitmap(avatar(ping.conversation, ping.nodeId))
                ).setDesiredHeight(640).build()
            )
        }

        val mgr = NotificationManagerCompat.from(ctx)
        // A failed notify is dropped; the summary is still attempted.
        runCatching { mgr.notify(id, builder.build()) }

        // Group summary so the drawer collapses messages into one entry.
        runCatching {
            // Reposted on every render on the quiet channel, so the summary itself never alerts
            // loudly.
            mgr.notify(
                SUMMARY_ID,
                NotificationCompat.Builder(ctx, CHANNEL_QUIET)
                    .setSmallIcon(R.drawable.ic_stat_mesh)
                    .setGroup(GROUP).setGroupSummary(true).setAutoCancel(true).build()
            )
        }
    }

    /** Dismissal: evict the thread from the in-memory ring and cancel the
     *  system notification for that channel. [NotifyActions] calls this on
     *  dismiss and on "mark read". */
    fun clear(ctx: Context, channelId: String) {
        // Unknown channels return early, so repeated dismiss or mark-read broadcasts do nothing.
        if (threads.remove(channelId) == null && !lastPing.containsKey(channelId)) return
        lastPing.remove(channelId)
        val mgr = NotificationManagerCompat.from(ctx)
        // The summary is cancelled only once no thread remains.
        runCatching { mgr.cancel(idFor(channelId)) }
        // If the shade is now empty, take the summary with us too.
        if (threads.isEmpty()) runCatching { mgr.cancel(SUMMARY_ID) }
    }

    /** Tapping a message opens the app on that node and channel. */
    private fun openIntent(ctx: Context, ping: MeshEngine.Ping, id: Int): PendingIntent {
        // SINGLE_TOP hands the intent to an existing top MainActivity instead of stacking a new
        // one.
        val i = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_MAIN)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_NODE, ping.nodeId)
            .putExtra(EXTRA_CHANNEL, ping.channelId)
        // The per-channel request code gives each channel its own PendingIntent. UPDATE_CURRENT
        // refreshes the extras on reuse.
        return PendingIntent.getActivity(
            ctx, id, i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /** Build a broadcast PendingIntent for a notification action targeted
     *  at [NotifyActions]. The reply intent is mutable so RemoteInput can
     *  fill in the text; the others are immutable. */
    private fun actionIntent(ctx: Context, ping: MeshEngine.Ping, action: String, id: Int): PendingIntent {
        val i = Intent(ctx, NotifyActions::class.java)
            .setAction(action)
            .putExtra(EXTRA_NODE, ping.nodeId)
            .putExtra(EXTRA_CHANNEL, ping.channelId)
        // Only the reply intent is mutable, because the system writes the RemoteInput text into
        // it.
        val flags = if (action == NotifyActions.ACTION_REPLY)
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Request code keeps each action's PendingIntent distinct per notification.
        return PendingIntent.getBroadcast(ctx, id * 8 + action.length, i, flags)
    }

    private fun replyAction(ctx: Context, ping: MeshEngine.Ping, id: Int): NotificationCompat.Action {
        // This key must match KEY_REPLY, which NotifyActions reads.
        val ri = RemoteInput.Builder(KEY_REPLY).setLabel("reply").build()
        return NotificationCompat.Action.Builder(
            R.drawable.ic_stat_mesh, "reply",
            actionIntent(ctx, ping, NotifyActions.ACTION_REPLY, id)
        ).addRemoteInput(ri)
         .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
         .setShowsUserInterface(false)
         .setAllowGeneratedReplies(true)
         .build()
    }

    private fun personFor(name: String, key: String): Person = Person.Builder()
        .setName(name).setKey(key)
        .setIcon(IconCompat.createWithBitmap(avatar(name, key)))
        .build()

    // -- conversation shortcut (API 30+) --------------------------------------

    private fun shortcut(ctx: Context, ping: MeshEngine.Ping): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        val mgr = ctx.getSystemService(ShortcutManager::class.java) ?: return null
        // Derived from channelId, so each push updates the same shortcut instead of adding a new
        // one.
        val id = "chat:${ping.channelId}"
        val intent = Intent(ctx, MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(EXTRA_NODE, ping.nodeId)
            .putExtra(EXTRA_CHANNEL, ping.channelId)
        val info = ShortcutInfo.Builder(ctx, id)
            .setShortLabel(ping.conversation.take(20))
            .setLongLabel(ping.conversation.take(40))
            .setIcon(Icon.createWithAdaptiveBitmap(avatar(ping.conversation, ping.nodeId)))
            .setIntent(intent)
            .setLongLived(true)
            .setCategories(setOf("android.shortcut.conversation"))
            .build()
        // A failed push yields null, and the notification is posted without a shortcut or bubble.
        return runCatching { mgr.pushDynamicShortcut(info); id }.getOrNull()
    }

    /** Identicon-coloured square with the name's first letter centred on it. */
    private fun avatar(name: String, key: String): Bitmap {
        val px = 128
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Colour follows key, falling back to name when key is blank, so a sender keeps one
        // colour.
        p.color = Identicon.colourFor(key.ifBlank { name })
        c.drawRect(0f, 0f, px.toFloat(), px.toFloat(), p)
        p.color = 0xFF0B0E14.toInt()
        // Text size is 0.44 × 128 = 56.32 px.
        p.textSize = px * 0.44f; p.textAlign = Paint.Align.CENTER
        p.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        // A blank name shows "?".
        val letter = name.trim().firstOrNull()?.toString()?.uppercase() ?: "?"
        val fm = p.fontMetrics
        // Ascent is negative, so this shifts the baseline to centre the glyph. For example, ascent
        // -50 and descent 14 put it at 64 + 18 = 82.
        c.drawText(letter, px / 2f, px / 2f - (fm.ascent + fm.descent) / 2f, p)
        return bmp
    }

    /**
     * Falls back to "you" when the stored name is unset or blank.
     */
    private fun selfName(ctx: Context): String =
        ctx.getSharedPreferences("constellations", Context.MODE_PRIVATE)
            .getString("name", null)?.takeIf { it.isNotBlank() } ?: "you"
}
