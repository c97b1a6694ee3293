/*
 * Checks rules without the app UI: ListeningLedger's outbox and quota, RepeatPractice counting,
 * and AppUpdater's private trusted and required checks, which are reached through reflection. The
 * ledger singleton is reset first so the test starts from a new instance.
 */
package cn.velvofen.lsmusic

import android.app.Activity
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.time.LocalDate

/** Rules under jobs 1 and 12: the ledger's outbox and quota, practice counting, update vetting. */
@RunWith(AndroidJUnit4::class)
class ListeningRulesTest {
    @Test fun ledgerSplitsKeepsWindowAcknowledgesOnceAndFallsBack() {
        ListeningLedger::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val ledger = ListeningLedger.get(ApplicationProvider.getApplicationContext())
        val today = LocalDate.parse(ledger.day())
        val seconds = { ledger.pending("kid").map { it.getInt("seconds") } }
        // 70 seconds are split into entries of at most 30 seconds: 30, 30 and 10. The account
        // "Kid" is stored as "kid".
        ledger.addSeconds("Kid", "t01", true, 70)
        assertEquals(listOf(30, 30, 10), seconds())
        // Of the three dates offered, 30 and 31 days back and one day ahead, exactly one is kept,
        // as a 5.
        for (days in listOf(30L, 31L, -1L)) ledger.addSeconds("kid", "t01", true, 5, today.minusDays(days).toString())
        assertEquals(listOf(30, 30, 10, 5), seconds())
        ledger.countLocally("kid", true, 600)
        val policy = JSONObject().put("day", "$today").put("daily_minutes", 20).put("used_seconds", 500)
        val first = ledger.pending("kid")[0]
        // Acknowledging the same first entry twice removes it only once: 30, 30, 10, 5 becomes 30,
        // 10, 5.
        repeat(2) { ledger.acknowledged("kid", first, policy) }
        assertEquals(listOf(30, 10, 5), seconds())
        // cloud 500 + unconfirmed 600 - 30 beats local 600
        assertEquals(QuotaState(20, 1070), ledger.quota("kid"))
    }

    @Test fun practiceCountsRepeatsOfItsKeyOnly() {
        val practice = RepeatPractice()
        practice.start(3, "a")
        // After start(3, "a"), only the third "a" returns true and "b" does not count. After that,
        // practice is inactive, so the fourth "a" returns false.
        assertEquals(listOf(false, false, false, true, false), listOf("b", "a", "a", "a", "a").map(practice::repeated))
        assertFalse(practice.active)
        // Asking for 11 repeats throws.
        assertTrue(runCatching { practice.start(11, "a") }.isFailure)
    }

    @Test fun updaterTrustsOnlyWellFormedPackagesAndRequiresOnlyForcedNewer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val updater = AppUpdater(activity, FrameLayout(activity), {}, {})
        // Invokes a private method that takes one JSONObject and returns a Boolean.
        fun call(name: String, value: JSONObject) = AppUpdater::class.java.getDeclaredMethod(name, JSONObject::class.java)
            .apply { isAccessible = true }.invoke(updater, value) as Boolean
        val id = "0123456789abcdef".repeat(2)
        val url = "https://app-host.example/install/apks/$id.apk"
        fun apk(u: String = url, size: Long = 10, sha: String = "a".repeat(64)) =
            JSONObject().put("id", id).put("url", u).put("size", size).put("sha256", sha).put("version_code", 13)
        // An explicit port 443 is accepted, and so is a size of exactly 128 shl 20 = 134217728
        // bytes.
        assertTrue(call("trusted", apk(url.replace(".example/", ".example:443/"), size = 128L shl 20)))
        // Each variant breaks one rule: plain http, another host, port 8443, no apks/ segment,
        // size 0, one byte over the limit, an upper-case hash or an upper-case id.
        for (bad in listOf(apk(url.replace("https", "http")), apk(url.replace("app-host", "cdn")), apk(url.replace(".example/", ".example:8443/")),
                apk(url.replace("apks/", "")), apk(size = 0), apk(size = (128L shl 20) + 1), apk(sha = "A".repeat(64)), apk().put("id", id.uppercase())))
            assertFalse("$bad", call("trusted", bad))
        fun policy(force: Boolean = true, minimum: Int = 13, code: Int = 13) =
            JSONObject().put("force_update", force).put("minimum_version_code", minimum).put("apk", apk().put("version_code", code))
        assertTrue(call("required", policy()))
        // Clearing force_update, lowering minimum_version_code or the apk's version_code to 12, or
        // dropping apk each makes the update not required.
        for (no in listOf(policy(force = false), policy(minimum = 12), policy(code = 12), policy().apply { remove("apk") }))
            assertFalse("$no", call("required", no))
        updater.destroy()
    }
}
