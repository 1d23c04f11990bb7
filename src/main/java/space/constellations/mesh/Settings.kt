/*
 * Keeps the app's user preferences as one immutable Prefs snapshot in a StateFlow. The snapshot is
 * loaded once from SharedPreferences by init and written back in full by update. Every setter goes
 * through update, which applies a copy-transform to the current value, publishes the result, then
 * persists every field. Before init, the flow holds Prefs() defaults and updates change memory
 * only, because the null preference handle turns each write into a no-op. Maps are stored as JSON
 * strings and lists as delimited strings; drafts and one-time flags skip the flow and go straight
 * to storage.
 */
package space.constellations.mesh

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object Settings {
    /**
     * Starts at Prefs() defaults so collectors get a value before init runs; it is only ever
     * replaced, never mutated.
     */
    private val _flow = MutableStateFlow(Prefs())
    val flow: StateFlow<Prefs> = _flow.asStateFlow()
    /**
     * Null until init. Every storage call here uses safe calls, so before init, reads return their
     * defaults and writes do nothing.
     */
    private var sp: SharedPreferences? = null

    /**
     * A second call returns at once, so it never reloads storage over in-memory changes. The
     * application context is used so the handle does not hold on to the caller's context.
     */
    fun init(context: Context) {
        if (sp != null) return
        sp = context.applicationContext.getSharedPreferences("constellations", Context.MODE_PRIVATE)
        val s = sp!!
        // Unknown enum keys fall back to ICE, ONLINE, ANYONE or ALL. A missing "beacons" key seeds
        // the list with beaconUrl, but a stored empty string yields an empty list. An empty stored
        // reaction list falls back to DEFAULT_REACTIONS. The legacy "homeBeacon" value is merged
        // in here and deleted by update.
        _flow.value = Prefs(
            palette = Phos.values().find { it.key == s.getString("palette", "ice") } ?: Phos.ICE,
            nightGround = s.getBoolean("nightGround", false),
            textScale = s.getFloat("textScale", 1f),
            scanlines = s.getBoolean("scanlines", false),
            sound = s.getBoolean("sound", true),
            haptics = s.getBoolean("haptics", true),
            reduceMotion = s.getBoolean("reduceMotion", false),
            net = NetMode.values().find { it.key == s.getString("net", "online") } ?: NetMode.ONLINE,
            beaconUrl = s.getString("beaconUrl", DEFAULT_BEACON) ?: DEFAULT_BEACON,
            beacons = s.getString("beacons", null)?.split("\n")?.filter { it.isNotBlank() }
                ?: listOf(s.getString("beaconUrl", DEFAULT_BEACON) ?: DEFAULT_BEACON),
            listPublicly = s.getBoolean("listPublicly", true),
            notifDefault = runCatching { NotifLevel.valueOf(s.getString("notifDefault", NotifLevel.ALL.name)!!) }.getOrDefault(NotifLevel.ALL),
            notifAll = s.getStringSet("notifAll", emptySet())?.toSet() ?: emptySet(),
            mentionsOnly = s.getStringSet("mentionsOnly", emptySet())?.toSet() ?: emptySet(),
            muted = s.getStringSet("muted", emptySet())?.toSet() ?: emptySet(),
            blocked = s.getStringSet("blocked", emptySet())?.toSet() ?: emptySet(),
            skyChart = s.getBoolean("skyChart", false),
            eventMode = s.getBoolean("eventMode", false),
            eventNodeId = s.getString("eventNodeId", null),
            nicknames = jsonMap(s.getString("nicknames", null)),
            beaconKeys = jsonMap(s.getString("beaconKeys", null)),
            notes = jsonMap(s.getString("notes", null)),
            compact = s.getBoolean("compact", false),
            // the legacy single "homeBeacon" entry is folded into the set
            homeBeacons = (s.getStringSet("homeBeacons", null)
                ?: emptySet()) + listOfNotNull(s.getString("homeBeacon", null)?.takeIf { it.isNotBlank() }),
            signatureTones = s.getBoolean("signatureTones", true),
            lastSeenTag = s.getString("lastSeenTag", "") ?: "",
            lastUpdateCheck = s.getLong("lastUpdateCheck", 0L),
            skyFollows = s.getBoolean("skyFollows", true),
            quietFrom = s.getInt("quietFrom", -1),
            quietTo = s.getInt("quietTo", -1),
            hidePreviews = s.getBoolean("hidePreviews", false),
            enterSends = s.getBoolean("enterSends", false),
            hour12 = s.getBoolean("hour12", false),
            dmPolicy = DmPolicy.values().find { it.key == s.getString("dmPolicy", "anyone") } ?: DmPolicy.ANYONE,
            secureScreen = s.getBoolean("secureScreen", false),
            mediaBudgetMb = s.getInt("mediaBudgetMb", 256),
            speakerDefault = s.getBoolean("speakerDefault", true),
            quickReactions = s.getString("quickReactions", null)?.split(",")?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() } ?: DEFAULT_REACTIONS,
            pinnedRooms = s.getStringSet("pinnedRooms", emptySet())?.toSet() ?: emptySet(),
            archivedRooms = s.getStringSet("archivedRooms", emptySet())?.toSet() ?: emptySet(),
            lowPower = s.getBoolean("lowPower", false),
            liveTyping = s.getBoolean("liveTyping", false),
            personalityTags = s.getString("personalityTags", "")!!.split(" ").filter { it.isNotBlank() },
        )
    }

    /**
     * The change is published before it is persisted, so collectors see it even when sp is null.
     * Every key is rewritten on each call, so a new Prefs field needs matching key names and
     * encodings both here and in init.
     */
    fun update(transform: Prefs.() -> Prefs) {
        val n = _flow.value.transform()
        _flow.value = n
        // A null eventNodeId clears its key, which init reads back as null. Removing "homeBeacon"
        // retires the legacy key after init has folded it into homeBeacons. apply() writes in the
        // background.
        sp?.edit()
            ?.putString("palette", n.palette.key)
            ?.putBoolean("nightGround", n.nightGround)
            ?.putFloat("textScale", n.textScale)
            ?.putBoolean("scanlines", n.scanlines)
            ?.putBoolean("sound", n.sound)
            ?.putBoolean("haptics", n.haptics)
            ?.putBoolean("reduceMotion", n.reduceMotion)
            ?.putString("net", n.net.key)
            ?.putString("beaconUrl", n.beaconUrl)
            ?.putString("beacons", n.beacons.joinToString("\n"))
            ?.putBoolean("listPublicly", n.listPublicly)
            ?.putString("notifDefault", n.notifDefault.name)
            ?.putStringSet("notifAll", n.notifAll)
            ?.putStringSet("muted", n.muted)
            ?.putStringSet("blocked", n.blocked)
            ?.putStringSet("mentionsOnly", n.mentionsOnly)
            ?.putBoolean("skyChart", n.skyChart)
            ?.putBoolean("eventMode", n.eventMode)
            ?.putString("eventNodeId", n.eventNodeId)
            ?.putString("nicknames", mapJson(n.nicknames))
            ?.putString("beaconKeys", mapJson(n.beaconKeys))
            ?.putString("notes", mapJson(n.notes))
            ?.putBoolean("compact", n.compact)
            ?.putStringSet("homeBeacons", n.homeBeacons)
            ?.remove("homeBeacon")
            ?.putBoolean("signatureTones", n.signatureTones)
            ?.putString("lastSeenTag", n.lastSeenTag)
            ?.putLong("lastUpdateCheck", n.lastUpdateCheck)
            ?.putBoolean("skyFollows", n.skyFollows)
            ?.putInt("quietFrom", n.quietFrom)
            ?.putInt("quietTo", n.quietTo)
            ?.putBoolean("hidePreviews", n.hidePreviews)
            ?.putBoolean("enterSends", n.enterSends)
            ?.putBoolean("hour12", n.hour12)
            ?.putString("dmPolicy", n.dmPolicy.key)
            ?.putBoolean("secureScreen", n.secureScreen)
            ?.putInt("mediaBudgetMb", n.mediaBudgetMb)
            ?.putBoolean("speakerDefault", n.speakerDefault)
            ?.putString("quickReactions", n.quickReactions.joinToString(","))
            ?.putStringSet("pinnedRooms", n.pinnedRooms)
            ?.putStringSet("archivedRooms", n.archivedRooms)
            ?.putBoolean("lowPower", n.lowPower)
            ?.putBoolean("liveTyping", n.liveTyping)
            ?.putString("personalityTags", n.personalityTags.joinToString(" "))
            ?.apply()
    }

    /**
     * Adds the id if it is absent and removes it if present, so calling it twice restores the
     * original set. The other toggles below work the same way.
     */
    fun toggleMute(id: String) = update { copy(muted = if (muted.contains(id)) muted - id else muted + id) }
    fun toggleBlocked(deviceId: String) = update { copy(blocked = if (blocked.contains(deviceId)) blocked - deviceId else blocked + deviceId) }
    /**
     * Reads the current snapshot only and never touches storage.
     */
    fun isBlocked(deviceId: String) = flow.value.blocked.contains(deviceId)
    fun setNotifDefault(l: NotifLevel) = update { copy(notifDefault = l) }
    fun setListPublicly(on: Boolean) = update { copy(listPublicly = on) }
    /**
     * Replaces any key already stored for the same url.
     */
    fun setBeaconKey(url: String, pk: String) = update { copy(beaconKeys = beaconKeys + (url to pk)) }
    /**
     * A url can be marked home only if it is already in beacons. Asking to turn on an unknown url
     * removes it instead, which does nothing if it was never there.
     */
    fun setHomeBeacon(url: String, on: Boolean) = update { copy(homeBeacons = if (on && beacons.contains(url)) homeBeacons + url else homeBeacons - url) }
    /**
     * Turning event mode off always drops the node id, so through this setter eventNodeId is set
     * only while eventMode is on.
     */
    fun setEventMode(on: Boolean, nodeId: String?) = update { copy(eventMode = on, eventNodeId = if (on) nodeId else null) }
    /**
     * The name is trimmed first: "  Ann " is stored as "Ann", and "   " deletes the entry. setNote
     * follows the same rule.
     */
    fun setNickname(deviceId: String, name: String) = update { val t = name.trim(); copy(nicknames = if (t.isEmpty()) nicknames - deviceId else nicknames + (deviceId to t)) }
    fun setNote(deviceId: String, note: String) = update { val t = note.trim(); copy(notes = if (t.isEmpty()) notes - deviceId else notes + (deviceId to t)) }
    fun togglePinnedRoom(id: String) = update { copy(pinnedRooms = if (pinnedRooms.contains(id)) pinnedRooms - id else pinnedRooms + id) }
    /**
     * Archiving a room also unpins it. Unarchiving leaves its pinned state alone.
     */
    fun toggleArchivedRoom(id: String) = update {
        if (archivedRooms.contains(id)) copy(archivedRooms = archivedRooms - id)
        else copy(archivedRooms = archivedRooms + id, pinnedRooms = pinnedRooms - id)
    }
    /**
     * The url is trimmed before the check, and blank or duplicate urls return the same snapshot.
     * Even then, update still publishes and rewrites storage.
     */
    fun addBeacon(url: String) = update { val u = url.trim(); if (u.isEmpty() || beacons.contains(u)) this else copy(beacons = beacons + u) }
    /**
     * Matches the exact string, with no trimming.
     */
    fun removeBeacon(url: String) = update { copy(beacons = beacons - url) }
    /**
     * Clears the per-id overrides only; blocked and notifDefault are kept.
     */
    fun clearNotifOverrides() = update { copy(notifAll = emptySet(), mentionsOnly = emptySet(), muted = emptySet()) }
    /** Settings-screen level cycle for a location: every message → mentions only → muted → back to the
     *  default. Leaves at most one override for the id. */
    fun cycleLevel(id: String) = update {
        // The id is stripped from all three sets first, so the result keeps at most one override.
        // The when branches test the original sets, not cleared.
        val cleared = copy(notifAll = notifAll - id, mentionsOnly = mentionsOnly - id, muted = muted - id)
        when {
            id in muted -> cleared                                    // muted → back to defer to the default
            id in mentionsOnly -> cleared.copy(muted = cleared.muted + id)         // quiet → off
            id in notifAll -> cleared.copy(mentionsOnly = cleared.mentionsOnly + id) // on → quiet
            else -> when (notifDefault) {                              // default → step away from it
                // With default ALL, the first step skips "every message", since that would match
                // the default. The cycle for an id with no override is then mentions only, muted,
                // back to default.
                NotifLevel.ALL -> cleared.copy(mentionsOnly = cleared.mentionsOnly + id)
                NotifLevel.MENTIONS -> cleared.copy(muted = cleared.muted + id)
                // With default NONE, stepping away means turning every message on. The next taps
                // go to mentions only, then muted, then back to default.
                NotifLevel.NONE -> cleared.copy(notifAll = cleared.notifAll + id)
            }
        }
    }

    // Drafts — composer text by key, kept across restarts.
    fun loadDrafts(): Map<String, String> {
        // Returns an empty map if the key is missing or init has not run.
        val raw = sp?.getString("drafts", null) ?: return emptyMap()
        // Malformed stored JSON yields an empty map instead of throwing.
        return runCatching {
            val o = JSONObject(raw); o.keys().asSequence().associateWith { o.getString(it) }
        }.getOrDefault(emptyMap())
    }
    fun saveDrafts(drafts: Map<String, String>) {
        val o = JSONObject()
        // Blank drafts are dropped, so saving a cleared composer removes its entry. The stored map
        // is replaced whole, so callers must pass every draft they want kept.
        drafts.forEach { (k, v) -> if (v.isNotBlank()) o.put(k, v) }
        sp?.edit()?.putString("drafts", o.toString())?.apply()
    }

    // First-run welcome — shown once, tracked locally
    fun landedOnce() = sp?.getBoolean("landed", false) ?: false
    /**
     * Each one-time flag reads false until its mark function runs, and also reads false before
     * init. These flags are written straight to storage and never appear in the flow.
     */
    fun markLanded() { sp?.edit()?.putBoolean("landed", true)?.apply() }
    // one-time power note
    fun seenPowerNote() = sp?.getBoolean("seenPowerNote", false) ?: false
    fun markPowerNoteSeen() { sp?.edit()?.putBoolean("seenPowerNote", true)?.apply() }
    // one-time intro
    fun seenIntro() = sp?.getBoolean("seenIntro", false) ?: false
    fun markIntroSeen() { sp?.edit()?.putBoolean("seenIntro", true)?.apply() }
    // one-time relay notice
    fun seenRelayNotice() = sp?.getBoolean("seenRelayNotice", false) ?: false
    fun markRelayNoticeSeen() { sp?.edit()?.putBoolean("seenRelayNotice", true)?.apply() }
    // one-time swipe coach overlay
    fun seenSwipeCoach() = sp?.getBoolean("seenSwipeCoach", false) ?: false
    fun markSwipeCoachSeen() { sp?.edit()?.putBoolean("seenSwipeCoach", true)?.apply() }
}

// ───── Per-channel notification levels ─────

val DEFAULT_REACTIONS = listOf("👍", "❤", "😂", "🔥", "✨")
/**
 * Used as the fallback beaconUrl and as the only beacon when no list is stored.
 */
const val DEFAULT_BEACON = "ws://203.0.113.27:8787/mesh"

/**
 * Checks the ids in the order given and stops at the first one with an override. If an id sits in
 * several sets, muted wins over mentionsOnly, which wins over notifAll. For example, levelFor(a,
 * b) with a unset and b in muted gives NONE; with neither set, it gives notifDefault.
 */
fun Prefs.levelFor(vararg ids: String): NotifLevel {
    // ids are checked in order; the first one with any override decides the level.
    for (id in ids) {
        when (id) {
            in muted -> return NotifLevel.NONE
            in mentionsOnly -> return NotifLevel.MENTIONS
            in notifAll -> return NotifLevel.ALL
        }
    }
    return notifDefault
}

/**
 * True if any of the three override sets holds the id. These are the same sets that cycleLevel and
 * clearNotifOverrides manage.
 */
fun Prefs.hasOverride(id: String): Boolean = id in muted || id in mentionsOnly || id in notifAll

/**
 * Null or malformed input gives an empty map. Entries with empty values are dropped, matching
 * setNickname and setNote, which delete entries rather than store blanks.
 */
internal fun jsonMap(raw: String?): Map<String, String> = try {
    if (raw == null) emptyMap()
    else JSONObject(raw).let { o -> o.keys().asSequence().associateWith { o.optString(it, "") }.filterValues { it.isNotEmpty() } }
} catch (_: Throwable) { emptyMap() }

/**
 * The counterpart of jsonMap; an empty map encodes as "{}".
 */
internal fun mapJson(m: Map<String, String>): String =
    JSONObject().apply { m.forEach { (k, v) -> put(k, v) } }.toString()
