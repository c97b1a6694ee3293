/*
 * Checks rules under the download and local-music jobs: accepted ranged responses, library search,
 * sort and staging, which rows retry, receipts released only for whole files, and system downloads
 * finishing on the completion broadcast. Rows are seeded into the library's preferences before
 * MusicLibrary is first got, and loop polls until the library reaches the awaited state.
 */
package cn.velvofen.lsmusic

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import cn.velvofen.lsmusic.DownloadFilter.ACTIVE
import cn.velvofen.lsmusic.DownloadFilter.READY
import cn.velvofen.lsmusic.DownloadFilter.WAITING
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Rules the download and local-music jobs rest on. */
class DownloadRulesTest : AppTestBase() {
    /**
     * The row's title is its state, so assertion messages name it; expectedBytes 96044 is the size
     * a saved file must have to count as whole.
     */
    private fun row(state: String, managerId: Long = 0, paused: Boolean = false, uri: String = "", managed: Boolean = true) =
        SavedDownload(UUID.randomUUID().toString(), Song(title = state, localUri = uri), managerId, state, ownerAccount = "tester",
            expectedBytes = 96044, managed = managed, paused = paused)
    private fun seed(vararg rows: SavedDownload) = app.getSharedPreferences("native_library", 0).edit()
        .putString("downloads", JSONArray(rows.map { it.json() }).toString()).commit()
    /**
     * Returns as soon as the condition holds, after up to 1000 drains of the main looper 10 ms
     * apart; only then does also throw.
     */
    private fun loop(condition: () -> Boolean) = repeat(1000) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }.also { error("timed out") }

    @Test fun offsetRanges() {
        // A 200 ignored the range, so writing restarts at 0; a 206 is kept only when its range
        // starts at the asked 500 and totals the expected 1000.
        assertEquals(0L, DownloadChecks.offset(500, 200, null, 1000))
        assertEquals(500L, DownloadChecks.offset(500, 206, "bytes 500-999/1000", 1000))
        // Wrong start, wrong total, a 206 without a range and a 416 all throw.
        for ((status, range) in listOf(206 to "bytes 400-999/1000", 206 to "bytes 500-999/2000", 206 to null, 416 to "bytes */1000"))
            assertThrows(IllegalArgumentException::class.java) { DownloadChecks.offset(500, status, range, 1000) }
    }

    @Test fun selectionMatchSortStage() {
        val a = Song(title = "Ｈｅｌｌｏ World", artist = "Abe", album = "Night")
        val b = Song(title = "apple", artist = "Ann")
        val c = Song(title = "Banana", artist = "Ann")
        // Query words may hit different fields after width and case are folded, and a blank query
        // matches any song; a has no field with ann.
        assertTrue(LibrarySelection.matches(a, " hello  NIGHT ") && LibrarySelection.matches(b, " "))
        assertFalse(LibrarySelection.matches(a, "hello ann"))
        val rows = listOf(a, c, b)
        assertEquals(rows, LibrarySelection.select(rows, "", MusicSort.ADDED) { it })
        assertEquals(listOf(b, c, a), LibrarySelection.select(rows, "", MusicSort.TITLE) { it })
        assertEquals(listOf(a, b, c), LibrarySelection.select(rows, "", MusicSort.ARTIST) { it })
        assertEquals(listOf(c, b), LibrarySelection.select(rows, "ann", MusicSort.ADDED) { it })
        assertEquals(ACTIVE, LibrarySelection.stage(row("准备中"), true))
        // A done row is READY only with a local file; a paused wait for Wi-Fi and an unavailable
        // song are WAITING.
        listOf(row("已下载", uri = "file:///a.wav") to READY, row("已下载") to WAITING, row("正在保存到手机", 3, managed = false) to ACTIVE,
            row("等待 Wi-Fi") to ACTIVE, row("等待 Wi-Fi", paused = true) to WAITING, row("这首歌暂时不可用，点击重新准备") to WAITING)
            .forEach { (r, stage) -> assertEquals(r.state, stage, LibrarySelection.stage(r, false)) }
    }

    @Test fun canRetryOnlyProblemRows() {
        val lib = MusicLibrary.get(app)
        val problem = row("暂时未准备完成，点击重试")
        assertTrue(lib.canRetry(problem))
        // While managedSlot holds the row's id, canRetry is false for it.
        assertFalse(runBlocking { lib.managedSlot(problem.id) { lib.canRetry(problem) } })
        for (other in listOf(row("已下载"), row("保存暂未完成", managerId = 2), row("已暂停", paused = true), row("排队中"),
            row("等待 Wi-Fi"), row("等待原账号登录"), row("等待网络，稍后自动继续"))) assertFalse(other.state, lib.canRetry(other))
    }

    @Test fun receiptOnlyWhenSavedSizeMatches() {
        val api = NativeApi(app)
        val ids = runBlocking {
            api.login("tester", "test1234"); api.me()
            val token = api.resolveTracks(listOf("t05")).single().token
            List(2) { api.createDownload(token) }
        }
        Thread.sleep(1000)
        fun saved(size: Int, serverId: String) = row("已下载", uri = Uri.fromFile(File(app.filesDir, serverId).apply { writeBytes(ByteArray(size)) }).toString())
            .copy(serverId = serverId)
        seed(saved(96044, ids[0]), saved(10, ids[1]))
        val lib = MusicLibrary.get(app)
        // Waits until the whole file's row is cleared on the server and the short one is marked
        // removed.
        loop { lib.downloads.value.let { it[0].serverCleared && it[1].state == "文件已移除" } }
        val receipts = stub("GET", "/__stub/state").getJSONArray("receipts").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }
        // Only the full download released its receipt; the short one sent none.
        assertEquals(listOf(true), receipts.filter { it.getString("download_id") == ids[0] }.map { it.getBoolean("released") })
        assertTrue(receipts.none { it.getString("download_id") == ids[1] })
    }

    @Test fun completionBroadcastRefreshesSystemDownload() {
        val manager = app.getSystemService(DownloadManager::class.java)
        // Robolectric numbers system downloads from 0, which the app reads as "none": take the second
        val id = List(2) { manager.enqueue(DownloadManager.Request(Uri.parse("https://media.player.example/old.wav"))) }.last()
        val request = shadowOf(shadowOf(manager).getRequest(id))
        // Half-way state set by hand: 50 of 200 bytes, awaited below as 25 percent.
        request.status = DownloadManager.STATUS_RUNNING; request.totalSize = 200; request.bytesSoFar = 50
        seed(row("正在保存到手机", managerId = id, managed = false))
        val lib = MusicLibrary.get(app)
        loop { lib.downloads.value.single().percent == 25 }
        request.status = DownloadManager.STATUS_SUCCESSFUL; request.bytesSoFar = 200
        // With the status done but no broadcast sent, the row stays saving, as checked next.
        repeat(20) { idle(0); Thread.sleep(10) }
        assertEquals("正在保存到手机", lib.downloads.value.single().state)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        loop { lib.downloads.value.single().state == "已下载" }
        // The saved size comes from the system download's 200 bytes.
        assertEquals(200L, lib.downloads.value.single().savedBytes)
    }
}
