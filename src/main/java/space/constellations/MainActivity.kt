package space.constellations

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import space.constellations.mesh.Engine
import space.constellations.mesh.Identity
import space.constellations.mesh.NetMode
import space.constellations.mesh.Settings
import space.constellations.ui.ConstellationsApp
import space.constellations.ui.ConstellationsTheme
import space.constellations.ui.Radii
import space.constellations.ui.Space
import space.constellations.ui.Type
import space.constellations.ui.accent
import space.constellations.ui.accentDim
import space.constellations.ui.bg0
import space.constellations.ui.textFaint
import space.constellations.ui.textHi
import space.constellations.ui.textLo
import space.constellations.ui.warn

/**
 * Hosts the Compose UI. After repeated failed launches, or when a crash report is waiting,
 * it shows a plain-view crash screen instead and starts nothing.
 */
class MainActivity : ComponentActivity() {
    private val engine by lazy { Engine.get(applicationContext) }

    // pending invite node id from a constellations:// deep link (a `mutableStateOf`
    // so onNewIntent can update it after the UI is up).
    private val pendingJoin = mutableStateOf<String?>(null)
    // pending (nodeId, channelId) to open, taken from the launch intent's extras
    private val pendingOpen = mutableStateOf<Pair<String, String>?>(null)
    // set on the safe-mode path, so onStart and onStop leave the engine unmade
    private var safeMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // capture uncaught crashes through CrashLog.
        CrashLog.install(applicationContext, "v125")
        // startup-crash safe mode: the counter is reset once the activity starts; if earlier
        // launches never got that far, start nothing this time.
        val prefs = getSharedPreferences("constellations", MODE_PRIVATE)
        val failedLaunches = prefs.getInt("failedLaunches", 0)
        // commit() writes synchronously, so the incremented count is on disk before anything later
        // in startup can kill the process. With apply() a crash could lose the write and safe mode
        // would never trigger.
        prefs.edit().putInt("failedLaunches", failedLaunches + 1).commit()
        // The value was read before the increment, so this is the number of earlier launches that
        // never reached the reset in onStart. For example, two crashed starts leave 2, and the
        // third launch enters safe mode.
        val crashed = failedLaunches >= 2
        val lastCrash = CrashLog.read(applicationContext)
        // Any waiting crash report is enough on its own, even when the counter is 0.
        if (crashed || lastCrash != null) {
            // never touch Settings/Identity at all this session, so there's nothing to crash on;
            // the report is shown with plain views, not compose.
            showCrashReportViews(
                lastCrash ?: "No stack trace was captured, but the app failed to finish " +
                    "starting $failedLaunches times.\n\nThis is safe mode: nothing has " +
                    "been started. Use \"reset data\" if it won't recover."
            )
            // setContent never runs on this path. onStart still follows, so the counter is reset
            // and the next launch needs a new report or two new failures to come back here.
            safeMode = true
            return
        }
        // Init failures are logged rather than thrown, so the compose UI still comes up.
        runCatching {
            Settings.init(applicationContext); Identity.init(applicationContext)
        }.onFailure { CrashLog.note(applicationContext, "v125", "init failed", it) }
        // draw edge-to-edge, behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // apply the "secure screen" preference: block screenshots/recents thumbnails while on.
        lifecycleScope.launch {
            // This collects for as long as lifecycleScope lives, and each settings emission
            // toggles FLAG_SECURE.
            Settings.flow.collect { p ->
                if (p.secureScreen) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        // Only the launch intent is read here; intents that arrive later come through onNewIntent.
        pendingJoin.value = inviteNodeId(intent)
        pendingOpen.value = openTarget(intent)
        setContent {
            ConstellationsTheme {
                val allGranted = remember { mutableStateOf(hasCorePermissions()) }
                // rechecked on each resume: permissions granted on the app's settings page count
                LifecycleResumeEffect(Unit) { allGranted.value = hasCorePermissions(); onPauseOrDispose { } }
                val askedOnce = remember { mutableStateOf(false) }
                // "permanently denied" = a permission is still denied AND Android won't show the
                // system dialog again. In that state the only fix is the app's settings page.
                // Checked via shouldShowRequestPermissionRationale on the core permissions.
                val permanentlyDenied = remember { mutableStateOf(false) }
                // a crash report from the *previous* run, if there is one: show it instead
                // of entering the mesh, with copy + dismiss controls.
                val crashReport = remember { mutableStateOf(CrashLog.read(applicationContext)) }
                val permLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestMultiplePermissions()
                ) { _ ->
                    allGranted.value = hasCorePermissions()
                    askedOnce.value = true
                    permanentlyDenied.value = !allGranted.value &&
                        corePermissions().all { !shouldShowRequestPermissionRationale(it) }
                    if (allGranted.value) ConstellationService.start(this)
                }
                // notification permission (API 33+), asked once on first run. a declined
                // notification permission never blocks the mesh.
                val notifGranted = remember { mutableStateOf(hasNotificationPermission()) }
                val notifLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { granted -> notifGranted.value = granted }
                LaunchOnce {
                    // The askedNotif flag is saved before launching, so the prompt is attempted at
                    // most once across runs, even if the dialog is never answered.
                    if (!notifGranted.value && Build.VERSION.SDK_INT >= 33) {
                        val p = getSharedPreferences("constellations", MODE_PRIVATE)
                        if (!p.getBoolean("askedNotif", false)) {
                            p.edit().putBoolean("askedNotif", true).apply()
                            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                }

                if (crashReport.value != null) {
                    CrashScreen(
                        crashReport.value!!,
                        {
                            val cm = getSystemService(ClipboardManager::class.java)
                            // This reads crashReport at tap time, not at composition time.
                            cm?.setPrimaryClip(ClipData.newPlainText("crash", crashReport.value))
                        },
                        { CrashLog.clear(applicationContext); crashReport.value = null },
                    )
                } else {
                    // internet mode doesn't need the BLE/nearby runtime permissions, so only
                    // gate a user behind the permission prompt when not online.
                    val net = Settings.flow.collectAsState().value.net
                    // Online mode skips the gate even with no permissions. In that case
                    // offerNearby below is true.
                    val meshUp = allGranted.value || net == NetMode.ONLINE
                    if (!meshUp) {
                        PermissionGate(
                            permanentlyDenied = askedOnce.value && permanentlyDenied.value,
                            onRequest = { permLauncher.launch(requestedPermissions()) },
                            onOpenSettings = {
                                runCatching {
                                    // runCatching keeps the activity alive if no settings screen
                                    // resolves the intent.
                                    startActivity(Intent(
                                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", packageName, null),
                                    ))
                                }
                            },
                        )
                    } else {
                        // This runs once each time this branch enters composition, not once per
                        // process.
                        LaunchOnce { ConstellationService.start(this) }
                        // nearby (bluetooth) still lacks permission — offer to grant it now.
                        val offerNearby = !allGranted.value
                        val pending = pendingJoin.value
                        val pendingChan = pendingOpen.value
                        // notifications denied → non-blocking hint; deep-links to the app's
                        // notification settings.
                        val notifHint = !notifGranted.value
                        ConstellationsApp(
                            engine = engine,
                            // "quit": stop the service and the engine, not just the UI,
                            // and remove the task from recents.
                            onQuit = {
                                runCatching { stopService(Intent(this, ConstellationService::class.java)) }
                                runCatching { engine.stop() }
                                finishAndRemoveTask()
                            },
                            showNearbyOffer = offerNearby,
                            onEnableNearby = { permLauncher.launch(requestedPermissions()) },
                            pendingInviteFrom = pending,
                            onInviteHandled = { pendingJoin.value = null },
                            pendingOpenChannel = pendingChan,
                            onOpenChannelHandled = { pendingOpen.value = null },
                            showNotifHint = notifHint,
                            onEnableNotifications = {
                                runCatching {
                                    startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                                        android.provider.Settings.EXTRA_APP_PACKAGE, packageName,
                                    ))
                                }
                            },
                        )
                    }
                }
            }
        }
    }

    /** build a minimal crash report view out of plain framework widgets (programmatically, no xml)
     *  and show it instead of the compose ui. used for the startup-crash safe mode path in
     *  [onCreate]. */
    private fun showCrashReportViews(report: String) {
        val density = resources.displayMetrics.density
        // At density 2.75, dp(16) = 44 px, truncated toward zero.
        fun dp(v: Int) = (v * density).toInt()
        val root = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B0E14.toInt())
            setPadding(dp(16), dp(16), dp(16), dp(16))
        }
        root.addView(android.widget.TextView(this).apply {
            text = "constellations crashed"
            setTextColor(0xFFF2687E.toInt())
            textSize = 18f
        })
        root.addView(android.widget.TextView(this).apply {
            text = "copy this and send it over"
            setTextColor(0xFFB2BCC8.toInt())
            textSize = 12f
            setPadding(0, dp(8), 0, dp(8))
        })
        val body = android.widget.TextView(this).apply {
            text = report
            setTextColor(0xFFECEFF4.toInt())
            textSize = 10f
            typeface = android.graphics.Typeface.MONOSPACE
            setTextIsSelectable(true)
        }
        // A height of 0 with weight 1 makes the scroll view take only the space that is left, so
        // the button row below stays on screen for long reports.
        root.addView(android.widget.ScrollView(this).apply { addView(body) },
            android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val btnRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(0, dp(16), 0, 0)
        }
        fun btn(label: String, onTap: () -> Unit) {
            btnRow.addView(android.widget.Button(this).apply {
                text = label
                setOnClickListener { onTap() }
            })
        }
        btn("copy") {
            getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText("crash", report))
            Toast.makeText(this, "copied", Toast.LENGTH_SHORT).show()
        }
        // The report and the counter are both cleared before restarting; otherwise the new
        // activity would land straight back in safe mode.
        btn("continue") {
            CrashLog.clear(applicationContext)
            getSharedPreferences("constellations", MODE_PRIVATE).edit().putInt("failedLaunches", 0).commit()
            finish()
            startActivity(Intent(this, MainActivity::class.java))
        }
        btn("reset data") {
            AlertDialog.Builder(this)
                .setTitle("reset app data?")
                .setMessage("Clears cached constellations, history and settings. Your identity " +
                        "(and anything you own) survives only if you have the 24-word phrase.")
                .setPositiveButton("reset") { _, _ ->
                    runCatching {
                        // listFiles() can return null. The directories themselves are kept and
                        // only their contents are deleted. runCatching makes sure a failed delete
                        // still clears the crash log and closes the task.
                        filesDir.listFiles()?.forEach { it.deleteRecursively() }
                        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                        // Only the "constellations" preferences file is cleared.
                        getSharedPreferences("constellations", MODE_PRIVATE).edit().clear().commit()
                    }
                    CrashLog.clear(applicationContext)
                    finishAndRemoveTask()
                }
                .setNegativeButton("cancel", null)
                .show()
        }
        root.addView(btnRow)
        setContentView(root)
    }

    // an intent delivered while the activity is already running arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, later reads of `intent` would still see the original launch intent.
        setIntent(intent)
        // An intent with no invite leaves any pending invite in place rather than clearing it.
        inviteNodeId(intent)?.let { pendingJoin.value = it }
        openTarget(intent)?.let { pendingOpen.value = it }
    }

    /** the (nodeId, channelId) the intent asks to open, or null for an ordinary launch. */
    private fun openTarget(intent: Intent?): Pair<String, String>? {
        // Both extras must be present and non-blank; otherwise the launch is treated as ordinary.
        val node = intent?.getStringExtra("asterism.nodeId") ?: return null
        val chan = intent.getStringExtra("asterism.channelId") ?: return null
        return if (node.isNotBlank() && chan.isNotBlank()) node to chan else null
    }

    override fun onStart() {
        super.onStart()
        if (!safeMode) engine.setAppForeground(true)
        // the activity came up healthy — reset the safe mode failure counter, deferred by
        // posting it to the decor view.
        window.decorView.post {
            getSharedPreferences("constellations", MODE_PRIVATE).edit().putInt("failedLaunches", 0).apply()
        }
    }
    override fun onStop() { super.onStop(); if (!safeMode) engine.setAppForeground(false) }

    /** extract the node id (last path segment) from a `constellations://` VIEW link, or null. */
    private fun inviteNodeId(intent: Intent?): String? {
        if (intent?.action != Intent.ACTION_VIEW) return null
        val data = intent.data ?: return null
        if (data.scheme != "constellations") return null
        return data.lastPathSegment?.takeIf { it.isNotBlank() }
    }

    /**
     * Only core permissions are checked, so a denied RECORD_AUDIO never holds the user at the
     * permission gate.
     */
    private fun hasCorePermissions(): Boolean =
        corePermissions().all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** BLE + nearby permissions — required. RECORD_AUDIO is NOT (see [requestedPermissions]). */
    private fun corePermissions(): Array<String> {
        val needed = mutableListOf<String>()
        // S is API 31, where the single BLUETOOTH permissions were replaced by the runtime
        // scan/connect/advertise trio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed += Manifest.permission.BLUETOOTH_ADVERTISE
            needed += Manifest.permission.BLUETOOTH_CONNECT
            needed += Manifest.permission.BLUETOOTH_SCAN
        } else {
            needed += Manifest.permission.BLUETOOTH
            needed += Manifest.permission.BLUETOOTH_ADMIN
        }
        // API 33+ split nearby-Wi-Fi management out of the location permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            needed += Manifest.permission.NEARBY_WIFI_DEVICES
        }
        // S_V2 is API 32, so location is requested through 32 and NEARBY_WIFI_DEVICES replaces it
        // from 33 on.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            needed += Manifest.permission.ACCESS_FINE_LOCATION
        }
        return needed.toTypedArray()
    }

    /** the full set to *request* — core BLE/nearby + RECORD_AUDIO. */
    private fun requestedPermissions(): Array<String> =
        corePermissions() + Manifest.permission.RECORD_AUDIO

    /** POST_NOTIFICATIONS is only a runtime permission on API 33+. Pre-33 it's granted at install. */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}

/** Runs [block] once on first composition. */
@Composable
private fun LaunchOnce(block: () -> Unit) {
    // Keyed on Unit, this restarts only when the call site leaves composition and comes back.
    androidx.compose.runtime.LaunchedEffect(Unit) { block() }
}

/** Full-screen crash report from the previous run, with copy and continue actions. */
@Composable
internal fun CrashScreen(text: String, onCopy: () -> Unit, onDismiss: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0B0E14)).padding(20.dp),
    ) {
        Text(
            "constellations crashed",
            color = Color(0xFFF2687E),
            fontSize = 16.sp,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            "this is the report from the previous run — copy it and send it over",
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
            color = Color(0xFFB2BCC8),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        // weight(1f) gives the report all the height left after the header and buttons, so a long
        // trace scrolls inside this box while copy and continue stay on screen. The padding comes
        // after verticalScroll, so it is part of the scrolled content rather than a fixed inset.
        Box(
            Modifier.weight(1f).fillMaxSize()
                .background(Color(0xFF161B26))
                .verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text,
                color = Color(0xFFECEFF4),
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        // This row sits outside the scrolling box, so it is always visible whatever the report
        // length.
        Row(Modifier.padding(top = 16.dp)) {
            Text(
                "[ copy ]",
                modifier = Modifier.clickable(onClick = onCopy).padding(end = 24.dp),
                color = Color(0xFFB9D2EA),
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                "[ continue ]",
                modifier = Modifier.clickable(onClick = onDismiss),
                color = Color(0xFFB9D2EA),
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}

/**
 * The permission gate: explains what each permission is for. When [permanentlyDenied],
 * it points to app settings instead of offering the grant button.
 */
@Composable
internal fun PermissionGate(permanentlyDenied: Boolean, onRequest: () -> Unit, onOpenSettings: () -> Unit) {
    // The inset paddings come before verticalScroll, so the scrolled content is kept clear of the
    // status and navigation bars. Scrolling lets the button be reached on short screens or with
    // large font scaling.
    Column(
        Modifier.fillMaxSize()
            .background(bg0)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Space.xl, vertical = Space.xl),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("✦", color = accent, fontSize = 34.sp)
        Spacer(Modifier.height(Space.lg))
        Text("Asterism", style = Type.display.copy(fontSize = 26.sp))
        Text(
            "chat without an account. groups, direct messages, voice — and it keeps working when there's no internet, by talking to phones nearby.",
            style = Type.metaProse.copy(color = textLo),
            modifier = Modifier.padding(top = Space.xs),
        )

        Spacer(Modifier.height(Space.xl))
        Text(
            "these are only needed for the offline part — you can skip them and still chat normally.",
            style = Type.metaProse.copy(color = textFaint),
            modifier = Modifier.padding(bottom = Space.lg),
        )

        PermissionReason("◉", "Nearby devices", "so this phone can see the others in the room, and they can see it.")
        PermissionReason("◎", "Bluetooth", "the radio that carries messages when there's no internet at all.")
        PermissionReason("⌖", "Location", "Android classes a Bluetooth scan as location, so it asks. Constellations never reads where you are and never sends it anywhere.")
        PermissionReason("◔", "Notifications", "so you hear a message arrive when the app isn't open.")

        Spacer(Modifier.height(Space.xl))
        // Only one action is shown at a time. While permanently denied, the grant button is replaced by the
        // settings link.
        if (permanentlyDenied) {
            Text("Android won't ask again", style = Type.body.copy(color = warn))
            Text(
                "these were declined twice, so the prompt is switched off. Turn them on under Permissions in app settings, then come back.",
                style = Type.metaProse.copy(color = textLo),
                modifier = Modifier.padding(top = Space.xxs),
            )
            Spacer(Modifier.height(Space.md))
            // clip comes before background and clickable, so both the fill and the touch ripple
            // take the rounded shape. The padding comes after clickable, so the whole padded area
            // is the touch target.
            Text(
                "open app settings",
                style = Type.button.copy(color = bg0),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radii.sm))
                    .background(accent)
                    .clickable(onClick = onOpenSettings)
                    .padding(vertical = Space.md),
            )
        } else {
            Text(
                "continue",
                style = Type.button.copy(color = bg0),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Radii.sm))
                    .background(accent)
                    .clickable(onClick = onRequest)
                    .padding(vertical = Space.md),
            )
        }
    }
}

@Composable
private fun PermissionReason(glyph: String, title: String, why: String) {
    Row(Modifier.fillMaxWidth().padding(bottom = Space.lg)) {
        // A fixed width keeps the titles aligned across rows even though the glyphs differ in
        // width.
        Text(glyph, style = Type.body.copy(color = accentDim), modifier = Modifier.width(28.dp))
        // weight(1f) limits the text to the width left after the glyph, so a long reason wraps
        // instead of pushing past the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = Type.body.copy(color = textHi))
            Text(why, style = Type.metaProse.copy(color = textLo))
        }
    }
}
