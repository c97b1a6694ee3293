/*
 * Imports one audio file through the document picker and follows it through search, playback and
 * removal. The file is written into MediaStore with stubAudio bytes, and Robolectric's shadow
 * activity delivers the picker's result. The library's imported list, the persisted uri
 * permissions and the controller's queue are checked along the way.
 */
package cn.velvofen.lsmusic

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 10: import an audio file through the document picker, find it, play all, remove it from the list. */
class LocalMusicTest : AppTestBase() {
    @Test fun importPlayAndRemove() {
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        val wav = stubAudio(model().recommendations.first().token)
        // The extension of the display name is dropped in the title, which gives the 晚风 checked
        // below.
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, "晚风.wav")
        })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(wav) }
        tapText("音乐库")
        compose.onNodeWithText("本机").performClick()
        waitForText("随身的私人音乐库")
        compose.onNodeWithText("添加").performClick()
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            assertEquals(listOf("audio/*"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("1 首 · 离线可用")
        assertEquals(listOf("晚风"), MusicLibrary.get(app).imported.value.map { it.title })
        // Import keeps a persisted permission for the uri.
        assertTrue(app.contentResolver.persistedUriPermissions.any { it.uri == uri })
        compose.onNode(hasSetTextAction()).performTextInput("雨")
        // A query that matches nothing shows the empty text.
        waitForText("没有匹配的歌曲")
        compose.onNodeWithContentDescription("清空本地搜索").performClick()
        compose.onNodeWithText("播放全部 · 1").performClick()
        waitFor { model().current?.localUri == uri.toString() }
        compose.onNodeWithContentDescription("移出列表 晚风").performClick()
        waitForText("手机中的原文件保留")
        compose.onNode(hasText("移出列表") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitForText("随身的私人音乐库")
        // Removing the song also drops it from the player's queue.
        assertEquals(0, model().controller?.mediaItemCount)
        assertTrue(MusicLibrary.get(app).imported.value.isEmpty())
    }
}
