package space.constellations

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.Settings

/**
 * Foreground service that hosts the mesh engine and posts its ping notifications.
 */
class ConstellationService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
  /**
   * Settings and Identity are initialised here so they are ready before onStartCommand touches the
   * engine.
   */
  override fun onCreate() { super.onCreate(); Settings.init(applicationContext); Identity.init(applicationContext); ensureChannel(); Notifications.ensureChannels(this) }

  private var micUp = false

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Enter foreground first, mic-less, before touching the engine. If the system
    // refuses startForeground, stop cleanly instead of running the engine.
    if (!goForeground(mic = false)) { stopSelf(); return START_NOT_STICKY }

    runCatching {
      val engine = Engine.get(applicationContext)
      // Each mic change re-enters the foreground with or without the microphone type. Failures are
      // swallowed so the engine callback never throws.
      engine.setMicActive { active -> runCatching { goForeground(active) } }
      // Incoming pings become notifications.
      engine.setOnPing { ping -> runCatching { Notifications.post(applicationContext, ping) } }
      // Reading a constellation's pings clears its notification.
      engine.setOnPingRead { constellationId -> runCatching { Notifications.clear(applicationContext, constellationId) } }
      engine.start()
    }.onFailure {
      // This return is from onStartCommand, so a failed start stops the service before the final
      // return.
      CrashLog.note(applicationContext, "v125", "engine.start failed", it)
      stopSelf()
      return START_NOT_STICKY
    }
    // Not sticky: the system won't restart the service after it is killed; starting it again is
    // left to callers such as BootReceiver.
    return START_NOT_STICKY
  }

  /**
   * (Re)enters the foreground with the connected-device type, adding the
   * microphone type while transmitting (API 30+). Returns false if the system
   * refuses, instead of crashing the service.
   */
  private fun goForeground(mic: Boolean): Boolean = try {
    micUp = mic
    val notif = buildNotification(mic)
    // The three-argument startForeground exists from API 29, and the microphone type is only added
    // from API 30.
    if (Build.VERSION.SDK_INT >= 29) {
      var type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
      if (mic && Build.VERSION.SDK_INT >= 30) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
      startForeground(NOTIF_ID, notif, type)
    } else startForeground(NOTIF_ID, notif)
    true
  } catch (t: Throwable) {
    CrashLog.note(applicationContext, "v125", "startForeground refused", t)
    false
  }

  override fun onDestroy() {
    // Callbacks are cleared before stop so the engine never calls into a destroyed service.
    Engine.get(applicationContext).setMicActive(null)
    Engine.get(applicationContext).setOnPing(null)
    Engine.get(applicationContext).setOnPingRead(null)
    Engine.get(applicationContext).stop()
    super.onDestroy()
  }

  private fun ensureChannel() {
    val mgr = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel ships under a new id; create it once and retire the old "mesh" channel.
    if (mgr.getNotificationChannel(CHANNEL) == null) {
      mgr.createNotificationChannel(NotificationChannel(
        CHANNEL, "Connected", NotificationManager.IMPORTANCE_MIN,
      ).apply {
        description = "Asterism is holding its connection so messages arrive. Turn this channel off to hide the notification — the connection stays."
        setShowBadge(false)
      })
      // The old channel is deleted only on the run that first creates the new one.
      runCatching { mgr.deleteNotificationChannel("mesh") }
    }
  }

  private fun buildNotification(mic: Boolean): Notification {
    // Request codes 0 and 1 keep this PendingIntent distinct from the action's, so neither
    // overwrites the other.
    val open = PendingIntent.getActivity(this, 0,
      Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    return Notification.Builder(this, CHANNEL)
      .setContentTitle("Asterism")
      .setContentText(if (mic) "◉ transmitting" else "connected — messages arrive as they're sent")
      .setSmallIcon(R.drawable.ic_stat_mesh)
      .setOngoing(true)
      .setContentIntent(open)
      // Action that opens this channel's system settings so the user can hide it.
      .addAction(Notification.Action.Builder(null, "hide this notification",
        PendingIntent.getActivity(this, 1, channelSettingsIntent(this, CHANNEL),
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).build())
      .build()
  }

  companion object {
    const val CHANNEL = "mesh_v2"
    private const val NOTIF_ID = 7

    fun channelSettingsIntent(ctx: Context, channel: String): Intent =
      Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
        .putExtra("android.provider.extra.APP_PACKAGE", ctx.packageName)
        .putExtra("android.provider.extra.CHANNEL_ID", channel)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun start(context: Context) {
      // startForegroundService obliges an early startForeground, which onStartCommand does before
      // anything else.
      context.startForegroundService(Intent(context, ConstellationService::class.java))
    }

  }
}
