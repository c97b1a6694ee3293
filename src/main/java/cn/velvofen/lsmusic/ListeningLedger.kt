/*
 * Keeps per-user, per-day listening totals in SharedPreferences and queues the same time as outbox
 * events for a server. Playback time is counted locally with countLocally and queued with
 * addSeconds. acknowledged removes a confirmed event, adds its seconds to the confirmed counter
 * and stores the returned policy, while recoverMissing re-queues local time that is neither
 * confirmed nor queued. quota blends local, confirmed and cloud-reported seconds for today, and
 * users are matched case-insensitively by lowercasing. Account profiles and a playback resume
 * snapshot are stored here too.
 */
package cn.velvofen.lsmusic

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

class ListeningLedger private constructor(context: Context) {
    private val app = context.applicationContext
    private val counters = app.getSharedPreferences("listening_counters", Context.MODE_PRIVATE)
    private val outbox = app.getSharedPreferences("listening_outbox", Context.MODE_PRIVATE)
    private val snapshots = app.getSharedPreferences("playback_resume", Context.MODE_PRIVATE)
    private val profiles = app.getSharedPreferences("account_profiles", Context.MODE_PRIVATE)

    /**
     * Days are computed in the fixed Asia/Shanghai zone, not the device zone, so counter keys and
     * event days roll over at the same moment on every device.
     */
    fun day(): String = LocalDate.now(ZoneId.of("Asia/Shanghai")).toString()
    /**
     * Keys take the form name:user:date, so user "Ann" with name "local" gives "local:ann:"
     * followed by the ISO date.
     */
    private fun key(name: String, user: String, date: String = day()) = "$name:${user.lowercase()}:$date"

    /**
     * Child and adult time go to separate counters, and blank users or non-positive seconds are
     * ignored.
     */
    @Synchronized fun countLocally(user: String, child: Boolean, seconds: Int) {
        if (user.isNotBlank() && seconds > 0) {
            val name = key(if (child) "local" else "adult_local", user)
            counters.edit().putInt(name, counters.getInt(name, 0) + seconds).apply()
        }
    }

    // Queues the listening time as outbox events of at most 30 seconds each.
    @Synchronized fun addSeconds(user: String, trackId: String, child: Boolean, seconds: Int, date: String = day()) {
        if (user.isBlank() || seconds <= 0) return
        var rest = seconds
        val events = pending(user).toMutableList()
        while (rest > 0) {
            // For 75 seconds this makes events of 30, 30 and 15.
            val part = rest.coerceAtMost(30)
            events.add(JSONObject().put("event_id", UUID.randomUUID().toString().replace("-", "")).put("seconds", part).put("day", date).put("child", child).put("track_id", trackId))
            rest -= part
        }
        // The whole list is rewritten, so events that pending() filtered out as old or unreadable
        // are removed from storage here.
        outbox.edit().putString(user.lowercase(), JSONArray(events).toString()).apply()
    }

    // Only events from the last 31 days are kept; events with an unreadable day are dropped.
    @Synchronized fun pending(user: String): List<JSONObject> = runCatching {
        val values = JSONArray(outbox.getString(user.lowercase(), "[]") ?: "[]")
        List(values.length()) { values.getJSONObject(it) }.filter {
            runCatching {
                val sent = LocalDate.parse(it.optString("day"))
                // Events dated in the future give a negative count and are dropped, just like
                // those older than 30 days.
                val days = ChronoUnit.DAYS.between(sent, LocalDate.parse(day()))
                days in 0..30
            }.getOrDefault(false)
        }
    }.getOrDefault(emptyList())

    // Re-queues locally counted time that is neither confirmed nor still waiting in the outbox.
    @Synchronized fun recoverMissing(user: String) {
        if (user.isBlank()) return
        val events = pending(user).toMutableList()
        // Offsets 0 to 30 cover the same 31 days that pending() keeps, checking both the adult and
        // the child counters for each day.
        repeat(31) { offset ->
            val date = LocalDate.parse(day()).minusDays(offset.toLong()).toString()
            listOf(false, true).forEach { child ->
                val local = key(if (child) "local" else "adult_local", user, date)
                val confirmed = key(if (child) "confirmed" else "adult_confirmed", user, date)
                val missing = counters.getInt(local, 0) - counters.getInt(confirmed, 0)
                val queued = events.filter { it.optString("day") == date && it.optBoolean("child") == child }.sumOf { it.optInt("seconds") }
                // Example: local 95, confirmed 30 and 30 already queued leaves 35, which is queued
                // as 30 and 5 with an empty track id; a negative result queues nothing.
                var rest = missing - queued
                while (rest > 0) {
                    val part = rest.coerceAtMost(30)
                    events.add(JSONObject().put("event_id", UUID.randomUUID().toString().replace("-", "")).put("seconds", part).put("day", date).put("child", child).put("track_id", ""))
                    rest -= part
                }
            }
        }
        outbox.edit().putString(user.lowercase(), JSONArray(events).toString()).apply()
    }

    /**
     * The daily minute limit is stored per user without a date, while used seconds go to the cloud
     * counter of the row's day, which defaults to today.
     */
    @Synchronized fun updatePolicy(user: String, row: JSONObject) {
        val date = row.optString("day", day())
        val usedKey = key("cloud", user, date)
        counters.edit().putInt("minutes:${user.lowercase()}", row.optInt("daily_minutes")).putInt(usedKey, row.optInt("used_seconds")).apply()
    }

    @Synchronized fun acknowledged(user: String, event: JSONObject, policy: JSONObject) {
        val events = pending(user)
        // An event is counted only while it is still pending, so a repeated acknowledgement does
        // not add its seconds twice.
        if (events.any { it.optString("event_id") == event.optString("event_id") }) {
            outbox.edit().putString(user.lowercase(), JSONArray(events.filterNot { it.optString("event_id") == event.optString("event_id") }).toString()).apply()
            val name = key(if (event.optBoolean("child")) "confirmed" else "adult_confirmed", user, event.optString("day"))
            counters.edit().putInt(name, counters.getInt(name, 0) + event.optInt("seconds")).apply()
            updatePolicy(user, policy)
        }
    }

    @Synchronized fun quota(user: String): QuotaState {
        val local = counters.getInt(key("local", user), 0)
        val confirmed = counters.getInt(key("confirmed", user), 0)
        val cloud = counters.getInt(key("cloud", user), 0)
        // Only the child counters are read here. Example: local 100, confirmed 40 and cloud 200
        // give 200 + 60 = 260 used seconds, which is larger than local.
        val fallback = cloud + (local - confirmed).coerceAtLeast(0)
        return QuotaState(counters.getInt("minutes:${user.lowercase()}", 0), maxOf(local, fallback))
    }

    fun profile(user: String): JSONObject? = runCatching { profiles.getString(user.lowercase(), null)?.let(::JSONObject) }.getOrNull()
    fun saveProfile(user: String, row: JSONObject) = profiles.edit().putString(user.lowercase(), row.toString()).apply()

    // Stores up to 100 songs around the current one, starting at most 40 before it.
    fun saveResume(user: String, child: Boolean, songs: List<Song>, index: Int, position: Long) {
        if (user.isBlank() || index !in songs.indices) return
        // For index 50 this keeps songs 10 to 109 and stores index 40.
        val first = (index - 40).coerceAtLeast(0)
        val trimmed = songs.drop(first).take(100)
        val row = JSONObject().put("songs", JSONArray(trimmed.map(Song::json))).put("index", index - first).put("position", position.coerceAtLeast(0L))
        snapshots.edit().putString("${user.lowercase()}:$child", row.toString()).apply()
    }

    fun resume(user: String, child: Boolean): ResumeState? = runCatching {
        // This return exits resume itself with null when no snapshot exists.
        val raw = snapshots.getString("${user.lowercase()}:$child", null) ?: return null
        val row = JSONObject(raw)
        val values = row.getJSONArray("songs")
        val songs = List(values.length()) { Song.from(values.getJSONObject(it)) }
        // The position is clamped to 0..86,400,000 milliseconds, which is one day.
        if (songs.isEmpty()) null else ResumeState(songs, row.optInt("index").coerceIn(songs.indices), row.optLong("position").coerceIn(0L, 24L * 60L * 60L * 1000L))
    }.getOrNull()

    companion object {
        @Volatile private var instance: ListeningLedger? = null
        // Double-checked locking on the volatile field creates a single instance, which holds the
        // application context.
        fun get(context: Context): ListeningLedger = instance ?: synchronized(this) { instance ?: ListeningLedger(context).also { instance = it } }
    }
}
