/*
 * Drives child mode through MainActivity: a parent PIN turns it on, leaving only the kids'
 * category playable, a practice run repeats the current song and then pauses, and the PIN or the
 * account password turns it off. The second test seeds a used-up daily quota on the test server
 * and checks play is refused until a parent raises it.
 */
package cn.velvofen.lsmusic

import android.content.SharedPreferences
import androidx.compose.ui.test.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 12 through MainActivity: child mode with PIN and password unlocks, practice, the daily quota. */
@Config(qualifiers = "w320dp-h3000dp") // Robolectric #8460: wider windows loop on dialogs holding a text field
class ChildModeTest : AppTestBase() {
    private fun parent(vararg secrets: String, button: String, forgot: Boolean = false) {
        openSetting("家长设置")
        waitForText(button)
        if (forgot) compose.onNodeWithText("忘记 PIN？用账号密码重置").performClick()
        // Fills the dialog's text fields in order; with forgot set the form is first switched to
        // the password reset, so the one secret is the account password.
        secrets.forEachIndexed { i, s -> compose.onAllNodes(hasSetTextAction())[i].performTextInput(s) }
        compose.onNodeWithText(button).performClick()
    }

    private fun tapKidsSong() {
        // The category is loaded again after child mode changes
        waitFor { compose.onAllNodesWithText("儿歌").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("儿歌").performClick()
        waitFor { model().categorySongs.isNotEmpty() }
        // categorySongs is empty until the category loads, so its first title is read only after
        // this wait.
        waitForText(model().categorySongs[0].title)
        compose.onAllNodesWithText(model().categorySongs[0].title)[0].performClick()
    }

    private fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun onlyKidsSongsPlayPracticePausesAndPinThenPasswordUnlock() {
        realTimeAudio()
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        // A song that is not allowed for kids, played later to check it is refused.
        val adult = model().recommendations.first { !model().isAllowedForKids(it) }
        parent("1234", "1234", button = "开启")
        waitFor { model().childMode && model().categories.isNotEmpty() }
        assertEquals(listOf("儿歌"), model().categories.map { it.name })
        compose.onNodeWithText("搜索").performClick()
        waitForText("儿童模式仅提供儿歌歌单")
        compose.onNodeWithText("首页").performClick()
        scenario.onActivity { model().play(adult) }
        waitFor { model().notice == "儿童模式仅可播放儿歌歌单中的曲目" }
        tapKidsSong()
        waitFor { model().isPlaying }
        val song = model().current!!
        assertTrue(model().isAllowedForKids(song))
        back()
        openSetting("跟唱练习")
        waitForText("当前儿歌播放 3 遍")
        val prefs = app.getSharedPreferences("repeat_practice", 0)
        val seen = mutableListOf<Int>()
        // Records each remaining value written, so the countdown can be checked in order.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key -> if (key == "remaining") seen += p.getInt(key, -1) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        scenario.onActivity { model().seek(0) }
        compose.onNodeWithText("当前儿歌播放 3 遍").performClick()
        waitFor(60) {
            // Jumping past 4 s of every repeat makes the three plays finish quickly, while
            // realTimeAudio keeps them from ending at once.
            if (model().isPlaying && model().position < 4000) scenario.onActivity { model().seek(4500) }
            prefs.getBoolean("completed", false)
        }
        assertEquals(listOf(3, 2, 1, 0), seen)
        idle(500)
        assertFalse(model().isPlaying)
        assertEquals(song, model().current)
        parent("1234", button = "解锁")
        waitFor { !model().childMode }
        parent("1234", button = "开启")
        waitFor { model().childMode }
        // The password reset path also removes the PIN, which hasParentPin turning false shows.
        parent("test1234", button = "解锁", forgot = true)
        waitFor { !model().childMode && !model().hasParentPin }
    }

    @Test fun usedUpQuotaBlocksPlayUntilParentRaisesIt() {
        signIn()
        // 1800 seconds of today's use for tester, which leaves no quota once child mode is on.
        stub("POST", "/__stub/usage", """{"username":"tester","seconds":1800}""")
        scenario.onActivity { model().switchChild("1234") }
        waitForText("今天的儿歌时间到啦")
        tapKidsSong()
        // The notice is shown for 3 s of the UI's clock, which runs ahead of the test's: read it as set
        waitFor { model().parentDialog }
        assertEquals("今日儿歌额度已用完，请家长解锁", model().notice)
        assertNull(model().current)
        // Closes the parent dialog the refused play opened.
        waitFor { compose.onAllNodesWithText("取消").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("取消").performClick()
        back()
        tapText("每日额度")
        waitForText("验证并保存")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("45")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("1234")
        compose.onNodeWithText("验证并保存").performClick()
        // 45 minutes is 2700 s; less the 1800 s already used leaves the 900 s awaited.
        waitFor { model().quotaMinutes == 45 && model().quotaRemaining == 900 }
        tapKidsSong()
        waitFor { model().current != null }
    }
}
