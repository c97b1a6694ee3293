/*
 * Drives playback through the UI and the media controller. It covers play and pause, next and
 * previous, seeking, the queue sheet, play-next, sharing, importing and following lyrics, the
 * sleep timer, remembered speed and mode, resuming after recreation, error reporting and the
 * resume window. play signs in, sets repeat-one and starts the first recommendation with the
 * others as its queue; openFull then opens the full player from the mini-player. state lists the
 * objects under one key of the server state read through stub, and slide drives the last node that
 * offers SetProgress.
 */
package cn.velvofen.lsmusic

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 5, 6 and 14: playback through PlaybackService, queue, song actions, lyrics. */
class PlaybackTest : AppTestBase() {
    private val recs get() = model().recommendations
    /**
     * The !! fails at once if no controller is connected.
     */
    private val player get() = model().controller!!
    private fun state(key: String) = stub("GET", "/__stub/state").getJSONArray(key).let { a -> List(a.length()) { a.getJSONObject(it) } }

    /** Signs in and plays the first recommendation (repeated: the fake clock ends a song at once) with the others as its queue. */
    private fun play(pause: Boolean = true): Song {
        signIn()
        waitFor { recs.size >= 5 && model().controller != null }
        player.repeatMode = Player.REPEAT_MODE_ONE
        val song = recs[0]
        waitForText(song.title)
        compose.onAllNodesWithText(song.title)[0].performClick()
        // position > 0 confirms that playback actually advanced, not only that play was requested.
        waitFor { model().isPlaying && model().position > 0 }
        if (pause) { player.pause(); waitFor { !model().isPlaying } }
        return song
    }

    /** Opens the full player from the mini-player: the row with the song's title that holds 下一首, once it is shown. */
    private fun openFull() {
        val mini = hasText(model().current!!.title) and hasAnyDescendant(hasContentDescription("下一首"))
        waitFor { compose.onAllNodes(mini).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(mini).performClick(); waitForText("播放设置")
    }
    private fun slide(value: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).onLast()
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    @Test fun playsPausesAndReportsThePlay() {
        // The number of plays before the test; drop(before) limits the check to plays recorded by
        // this test.
        val before = state("plays").size
        val song = play(pause = false)
        assertEquals(recs.size, model().queue.size)
        tap("暂停"); waitFor { !model().isPlaying }
        // Pausing keeps the same song current.
        assertEquals(song.key, model().current!!.key)
        tap("播放"); waitFor { model().isPlaying }
        waitFor { state("plays").drop(before).any { it.getString("track_id") == song.trackId } }
    }

    @Test fun nextPreviousAndSeek() {
        val first = play(); openFull()
        tap("下一首"); waitFor { model().current!!.key == recs[1].key && model().duration > 0 }
        slide(3500f); waitFor { model().position == 3500L }
        // The first 上一首 only rewinds to 0 within the current song; the second, at position 0,
        // moves to the previous song.
        tap("上一首"); waitFor { model().position == 0L }
        assertEquals(recs[1].key, model().current!!.key)
        tap("上一首"); waitFor { model().current!!.key == first.key }
    }

    @Test fun queueSheetPlaysRemovesAndClears() {
        play(); openFull()
        tap("播放队列"); waitForText("播放队列 · ${recs.size}")
        tapText(recs[2].title); waitFor { model().current!!.key == recs[2].key && model().isPlaying }
        tap("移除 ${recs[3].title}"); waitFor { model().queue.size == recs.size - 1 }
        assertTrue(model().queue.none { it.key == recs[3].key })
        tapText("清空"); waitForText("清空播放队列？")
        // Clicks the last 清空, the one that confirms clearing.
        compose.onAllNodesWithText("清空").onLast().performClick()
        waitFor { player.mediaItemCount == 0 && model().queue.isEmpty() }
    }

    @Test fun playNextAndAddToQueue() {
        play()
        val n = recs.size
        tap("更多 ${recs[3].title}"); tapText("下一首播放"); waitFor { model().queue.size == n + 1 }
        // Play-next inserts right after the current index rather than at the end.
        assertEquals(recs[3].key, model().queue[player.currentMediaItemIndex + 1].key)
        tap("更多 ${recs[2].title}"); tapText("加入播放队列"); waitFor { model().queue.size == n + 2 }
        // Add-to-queue appends at the end.
        assertEquals(recs[2].key, model().queue.last().key)
    }

    @Test fun sharesAndImportsALyricFile() {
        val song = play(); openFull()
        tap("更多 ${song.title}"); tapText("分享")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an intent whose EXTRA_TEXT contains the song title.
        assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains(song.title))
        tapText("导入歌词")
        val file = File(app.cacheDir, "mine.lrc").apply { writeText("[00:00.50]自己的歌词\n") }
        scenario.onActivity { a ->
            val request = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // The picked file's text becomes the lyric exactly as written.
        waitFor { model().lyric == "[00:00.50]自己的歌词\n" }
        tap("歌词"); waitForText("自己的歌词")
    }

    @Test fun lyricsFollowThePositionTapSeeksAndFontSize() {
        val song = play()
        // Sets the lyric font size to 26 through the settings slider.
        tap("设置"); tapText("歌词显示"); waitForText("完成"); slide(26f); tapText("完成")
        waitFor { model().lyricFontSize == 26f }
        // Closes settings through the model before opening the full player.
        model().settings = false
        openFull(); tap("歌词")
        waitFor { model().lyric.contains("[00:04.50]") }
        // Keeps lines whose tag starts with "[0" and strips the tag, leaving only the text.
        val lines = model().lyric.lines().filter { it.startsWith("[0") }.map { it.substringAfter("]") }
        waitForText(lines[2])
        // The lyric shown equals the file the api stores for the song.
        assertEquals(model().lyric, model().api.lyricFile(song).readText())
        // Tapping the third line seeks to its time, 3000 ms.
        tapText(lines[2]); waitFor { model().position == 3000L }
        // The other line uses the chosen 26 and the line at the current position uses 29, which is
        // 3 larger.
        assertEquals(listOf(26f, 29f), listOf(fontSize(lines[1]), fontSize(lines[2])))
    }

    /**
     * Reads the font size laid out for the node with this text through the GetTextLayoutResult
     * action.
     */
    private fun fontSize(text: String): Float {
        val out = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(out) }
        return out[0].layoutInput.style.fontSize.value
    }

    @Test fun sleepTimerPausesWhenTheClockPassesIt() {
        play(pause = false); openFull()
        tapText("定时 · 未设置"); tapText("15 分钟后停止")
        waitForText("定时 · 剩余 15 分钟")
        assertTrue(player.playWhenReady)
        // Advancing the system clock by 15 minutes passes the timer's end without a real wait.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15))
        waitFor { !player.playWhenReady }
        waitForText("定时 · 未设置")
    }

    @Test fun speedAndModeAreRememberedByANewService() {
        play(); openFull()
        tapText("播放设置 · 1.0×"); tapText("1.5×")
        waitFor { player.playbackParameters.speed == 1.5f }
        // Setting 1.1 directly on the model after the UI choice leaves the speed at 1.5.
        model().changePlaybackSpeed(1.1f); idle(100)
        assertEquals(1.5f, player.playbackParameters.speed)
        // Each label maps to a Player repeat mode (0 off, 1 one, 2 all) and a shuffle flag.
        for ((label, repeat, shuffle) in listOf(Triple("列表循环", 2, false), Triple("单曲循环", 1, false), Triple("顺序播放", 0, false), Triple("随机播放", 0, true))) {
            tapText(label); waitFor { player.repeatMode == repeat && player.shuffleModeEnabled == shuffle }
        }
        // With the scenario closed and a new service bound, speed 1.5 and shuffle must still be in
        // effect.
        scenario.close(); bindService(); launch()
        waitFor { model().controller != null && model().playbackSpeed == 1.5f && model().shuffle }
    }

    @Test fun continueListeningAfterTheAppIsRecreated() {
        val song = play()
        // 2500 ms is shown as 0:02 after the app is recreated.
        model().seek(2500); waitFor { model().position == 2500L }
        scenario.close(); bindService(); launch()
        waitForText("上次听到 0:02")
        // Read when the resumed song is set: under the fake clock it may loop (repeat one) soon after
        val resumed = player
        var resumedAt = -1L
        resumed.addListener(object : Player.Listener {
            // Only the first transition's position is kept.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) { if (resumedAt < 0) resumedAt = resumed.currentPosition }
        })
        tapText("继续上次的音乐")
        waitFor { resumedAt >= 0 }
        // The song resumes at or after the saved 2500 ms.
        assertTrue(resumedAt >= 2500)
        waitFor { model().isPlaying }
        assertEquals(song.key, model().current!!.key)
        assertEquals(recs.size, model().queue.size)
        // Resuming also opens the full player.
        assertTrue(model().fullPlayer)
    }

    @Test fun playErrorIsReported() {
        // Makes stream requests fail, so playing leaves a playback_feedback entry for the track.
        stub("POST", "/__stub/fail-streams", "{}")
        val before = state("playback_feedback").size
        signIn()
        waitFor { recs.isNotEmpty() && model().controller != null }
        waitForText(recs[0].title)
        compose.onAllNodesWithText(recs[0].title)[0].performClick()
        waitFor { state("playback_feedback").drop(before).any { it.getString("track_id") == recs[0].trackId } }
    }

    @Test fun resumeKeepsAWindowOf100AroundTheIndex() {
        val ledger = ListeningLedger.get(app)
        val songs = List(200) { Song(title = "s$it", trackId = "t$it") }
        // Each case gives the index, the first kept title, the kept size and the new index. Index
        // 50 keeps s10..s109 at 40, index 5 keeps s0..s99 at 5, and index 190 keeps only the last
        // 50, s150..s199, at 40.
        for ((index, first, size, at) in listOf(listOf(50, 10, 100, 40), listOf(5, 0, 100, 5), listOf(190, 150, 50, 40))) {
            ledger.saveResume("u", false, songs, index, 7)
            val resume = ledger.resume("u", false)!!
            assertEquals(listOf("s$first", size, at), listOf(resume.songs[0].title, resume.songs.size, resume.index))
        }
    }
}
