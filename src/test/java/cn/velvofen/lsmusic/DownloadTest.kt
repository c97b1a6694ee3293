package cn.velvofen.lsmusic

import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadTest : AppTestBase() {
    private fun row() = MusicLibrary.get(app).downloads.value.single()

    private fun stubBytes(token: String): ByteArray {
        val c = URL("https://media.player.example/api/stream/$token").openConnection() as HttpURLConnection
        c.setRequestProperty("Cookie", NativeSession.get(app).cookie())
        return c.inputStream.use { it.readBytes() }
    }

    private fun downloadFirst(): Song {
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        val song = model().recommendations.first()
        compose.onNodeWithContentDescription("更多 ${song.title}", substring = true).performClick()
        compose.onNodeWithText("保存到手机，离线播放").performClick()
        return song
    }

    @Test fun downloadsSongToDownloadsFolder() {
        val song = downloadFirst()
        waitFor(60) { MusicLibrary.get(app).downloads.value.firstOrNull()?.state == "已下载" }
        val saved = row()
        println("ROW $saved")
        val bytes = app.contentResolver.openInputStream(Uri.parse(saved.song.localUri))!!.use { it.readBytes() }
        assertArrayEquals(stubBytes(saved.song.token), bytes)
        waitFor { row().serverCleared }
        val receipts = stub("GET", "/__stub/state").getJSONArray("receipts")
        println("RECEIPTS $receipts")
        compose.onNodeWithText("音乐库").performClick()
        compose.onNodeWithText("下载").performClick()
        waitForText("已下载 · ${song.artist}")
    }
}
