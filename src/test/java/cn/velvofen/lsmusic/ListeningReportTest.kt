/*
 * Plays a recommendation in real time, then pauses it. It checks that listening is counted
 * locally, held in the ledger and sent once the main looper advances 31 s, and that it appears in
 * the weekly report. The second test files song feedback and finds it in the feedback list. Local
 * counters live in the listening_counters preferences under keys of the form
 * adult_local:<account>:<day>.
 */
package cn.velvofen.lsmusic

import android.os.Looper
import androidx.compose.ui.test.*
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 12–13: listening time metered, synced and reported weekly; song feedback. */
@org.robolectric.annotation.Config(qualifiers = "w320dp-h3000dp") // Robolectric #8460, see ChildModeTest
class ListeningReportTest : AppTestBase() {
    @Test fun playedTimeIsMeteredAcknowledgedAndReported() {
        realTimeAudio()
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        val song = model().recommendations[0]
        tapText(song.title)
        val ledger = ListeningLedger.get(app)
        // The service meters by the fake clock, the audio plays in real time: wait for both
        val counted = app.getSharedPreferences("listening_counters", 0)
        waitFor { model().isPlaying && model().position > 2500 && counted.getInt("adult_local:tester:${ledger.day()}", 0) > 0 }
        tap("暂停")
        waitFor { ledger.pending("tester").isNotEmpty() }
        // Advancing the main looper by 31 s runs delayed work without a real wait, after which
        // nothing may remain pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        waitFor { ledger.pending("tester").isEmpty() }
        val events = stub("GET", "/__stub/state").getJSONObject("usage").getJSONObject("tester").getJSONArray("events")
        // The first usage event on the server is for the played track.
        assertEquals(song.trackId, events.getJSONObject(0).getString("track_id"))
        openSetting("我的听歌周报")
        waitForText("1. ${song.title} · ${song.artist}")
        waitForText("${song.artist} · ")
    }

    @Test fun feedbackIsSubmittedAndListed() {
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        val song = model().recommendations[0]
        tap("更多 ${song.title}")
        tapText("反馈问题")
        tapText("歌词不对")
        compose.onNode(hasSetTextAction()).performTextInput("第二句不对")
        compose.onNodeWithText("提交").performClick()
        waitFor { stub("GET", "/__stub/state").getJSONArray("song_feedback").length() == 1 }
        val sent = stub("GET", "/__stub/state").getJSONArray("song_feedback").getJSONObject(0)
        // The chosen issue is sent as the code wrong_lyrics, together with the track id.
        assertEquals(listOf(song.trackId, "wrong_lyrics"), listOf(sent["track_id"], sent["issue"]))
        openSetting("我的反馈")
        waitForText("第二句不对")
        waitForText("待处理")
    }
}
