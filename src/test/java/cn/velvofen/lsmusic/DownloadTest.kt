/*
 * Drives the download flow through the Compose UI and checks the results against MusicLibrary's
 * downloads flow, the bytes of the saved file and the state the server reports through stub. Each
 * test signs in before driving the screens. The first test downloads a recommendation from its
 * action menu, compares the file with stubAudio for the song's token, plays it from the download
 * library and deletes it. The second test slows file serving, queues one song through
 * multi-select, then pauses and resumes it. It checks that the resumed request asked for bytes
 * starting at the partial file's length. The third test seeds four SavedDownload rows in
 * preferences and exercises the filters, search, sort, the toggle, clearing and cancel.
 */
package cn.velvofen.lsmusic

import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 9: download from the song actions or multi-select, play, delete, pause/resume, the download library. */
class DownloadTest : AppTestBase() {
    /**
     * A getter, so each use reads whatever MusicLibrary.get returns at that moment.
     */
    private val lib get() = MusicLibrary.get(app)
    /**
     * single() throws unless exactly one download exists, so each use also checks that no
     * duplicate row appeared.
     */
    private fun row() = lib.downloads.value.single()
    /**
     * Reads the whole saved file back through the content resolver from the row's localUri; the !!
     * fails the test if the stream cannot be opened.
     */
    private fun saved() = app.contentResolver.openInputStream(Uri.parse(row().song.localUri))!!.use { it.readBytes() }

    private fun openDownloads() { tapText("音乐库"); tapText("下载") }
    private fun at(title: String) = lib.downloads.value.single { it.song.title == title }
    /**
     * The top edge in root coordinates, used to compare the order in which rows are drawn after
     * sorting.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * For each of the four seeded titles, asserts that it is on screen exactly when it is listed
     * in titles; the title itself is the assertion message.
     */
    private fun shown(vararg titles: String) = listOf("Alpha", "夜空的灯", "Gamma", "Delta").forEach {
        assertEquals(it, it in titles, compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun downloadFromSongActionsPlayThenDelete() {
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        val song = model().recommendations.first()
        tap("更多 ${song.title}")
        tapText("保存到手机，离线播放")
        waitFor(60) { lib.downloads.value.firstOrNull()?.state == "已下载" }
        val uri = row().song.localUri
        // The saved bytes must match stubAudio for the song's token, byte for byte.
        assertArrayEquals(stubAudio(row().song.token), saved())
        waitFor { row().serverCleared }
        // The last receipt is read only after serverCleared is set, and it must carry this row's
        // serverId and expectedBytes.
        val receipt = stub("GET", "/__stub/state").getJSONArray("receipts").let { it.getJSONObject(it.length() - 1) }
        assertEquals(row().serverId, receipt.getString("download_id"))
        assertEquals(row().expectedBytes, receipt.getLong("bytes"))
        openDownloads()
        waitForText("已下载 · ${song.artist}")
        tapText(song.title)
        // Tapping the row leaves the controller with one item, played from the downloaded file's
        // uri.
        waitFor { model().controller?.mediaItemCount == 1 && model().current?.localUri == uri }
        tap("删除下载文件 ${song.title}")
        tapText("删除文件")
        waitFor { lib.downloads.value.isEmpty() }
        // Deleting also empties the controller's queue, and opening the old uri must now fail.
        assertEquals(0, model().controller?.mediaItemCount)
        assertTrue(runCatching { app.contentResolver.openInputStream(Uri.parse(uri))!!.close() }.isFailure)
        // With no downloads left, the empty-state text is shown.
        waitForText("把喜欢，留在手机里")
    }

    @Test fun batchDownloadPauseThenResume() {
        // Slowing file responses by 150 ms leaves time to pause while the file is only partly
        // written.
        stub("POST", "/__stub/slow-files", "{\"ms\":150}")
        signIn()
        waitForText("安静时光")
        tapText("安静时光")
        waitFor { model().categorySongs.isNotEmpty() }
        val song = model().categorySongs.first()
        tap("更多 ${song.title}")
        tapText("批量收藏、加入歌单或下载")
        waitForText("多选 · 0/")
        // Selects the first toggleable row, which gives the one-song notice below.
        compose.onAllNodes(isToggleable())[0].performClick()
        tapText("确认")
        waitFor { model().notice == "已加入 1 首到下载队列" }
        openDownloads()
        waitFor(60) { row().state == "正在保存到手机" }
        tap("暂停下载 ${song.title}")
        // isPreparing must also be false, so the part file is read only after preparation for the
        // row has finished.
        waitFor { row().state == "已暂停" && !lib.isPreparing(row().id) }
        val paused = row()
        val part = lib.partFile(paused.id).length()
        // The part file is partial: at least 1 byte and fewer than expectedBytes.
        assertTrue(part in 1 until paused.expectedBytes)
        tap("继续下载 ${song.title}")
        waitFor(60) { row().state == "已下载" && row().serverCleared }
        // Resuming keeps the same row id rather than adding a new download.
        assertEquals(paused.id, row().id)
        assertArrayEquals(stubAudio(row().song.token), saved())
        val files = stub("GET", "/__stub/state").getJSONArray("files")
        // Only requests for this download's serverId count: the first has an empty range, and the
        // resumed one starts at the part length, for example part 4096 gives "bytes=4096-".
        val ranges = (0 until files.length()).map { files.getJSONObject(it) }.filter { it.getString("download_id") == paused.serverId }
        assertEquals(listOf("", "bytes=$part-"), ranges.map { it.getString("range") })
    }

    @Test fun libraryFiltersSearchSortWifiClearCancel() {
        // A 100-byte file, matching the seeded expectedBytes of 100, backs the Alpha row's uri.
        val file = File(app.filesDir, "a.wav").apply { writeBytes(ByteArray(100)) }
        // Builds one row as JSON; paused is true only for the "已暂停" state, and track defaults to
        // empty.
        fun seed(title: String, artist: String, state: String, track: String = "", uri: String = "") = SavedDownload(UUID.randomUUID().toString(),
            Song(title = title, artist = artist, trackId = track, localUri = uri), state = state, ownerAccount = "tester",
            expectedBytes = 100, serverCleared = true, managed = true, paused = state == "已暂停").json()
        // Written with commit before signIn, so the rows are stored before the app is driven.
        app.getSharedPreferences("native_library", 0).edit().putString("downloads", JSONArray(listOf(
            seed("Alpha", "Zed", "已下载", uri = Uri.fromFile(file).toString()), seed("夜空的灯", "林一舟", "这首歌暂时不可用，点击重新准备", "t05"),
            seed("Gamma", "Xu", "已暂停"), seed("Delta", "Wu", "暂时未准备完成，点击重试", "t99"))).toString()).commit()
        signIn()
        openDownloads()
        // The 夜空的灯 and Delta rows carry retry messages, so the banner counts 2.
        waitForText("重试 2 首")
        tapText("已下载"); shown("Alpha")
        tapText("待处理"); shown("夜空的灯", "Gamma", "Delta")
        tapText("全部")
        // "GAM" finds Gamma, so the search ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("GAM"); shown("Gamma")
        tap("清空本地搜索")
        tapText("默认顺序 ▾"); tapText("歌手名称")
        // Sorting by artist gives Wu, Xu, Zed, so Delta sits above Gamma, which sits above Alpha.
        assertTrue(top("Delta") < top("Gamma") && top("Gamma") < top("Alpha"))
        compose.onNode(isToggleable()).performClick()
        // Turning the toggle on moves both retry rows to "等待 Wi-Fi", while the paused Gamma row
        // stays paused.
        waitFor { at("夜空的灯").state == "等待 Wi-Fi" && at("Delta").state == "等待 Wi-Fi" }
        assertEquals("已暂停", at("Gamma").state)
        compose.onNode(isToggleable()).performClick()
        // Turning it off lets the t05 row finish while the t99 row ends as unavailable, leaving
        // one row to retry.
        waitFor(60) { at("夜空的灯").state == "已下载" && at("Delta").state == "这首歌暂时不可用，点击重新准备" }
        waitForText("重试 1 首")
        tapText("清理"); tapText("清理并重试")
        waitFor { model().notice == "已清理 1 条待处理记录" }
        // Cancelling Gamma first opens a confirmation; the click below is limited to the matching
        // node inside the dialog.
        tap("取消下载 Gamma")
        waitForText("继续等待")
        compose.onNode(hasText("取消下载") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor { model().notice == "已取消下载" }
        // Only the downloaded Alpha and the finished 夜空的灯 remain, in seeded order.
        assertEquals(listOf("Alpha", "夜空的灯"), lib.downloads.value.map { it.song.title })
    }
}
