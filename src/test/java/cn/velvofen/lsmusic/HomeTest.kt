/*
 * Checks the home screen through both the UI and the model. Recommendations change on 换一批, and the
 * three categories each open a page whose 播放全部 queues its songs in order. Leaving through 发现
 * clears the selected category. The second test saves a resume point before sign-in and slows
 * /api/me, and the continue card must still resume a song that has a token.
 */
package cn.velvofen.lsmusic

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Job 3: recommendations with 换一批, the categories grid, a category's page, the continue card. */
class HomeTest : AppTestBase() {
    @Test fun recommendationsCategoriesAndCategoryPage() {
        signIn()
        waitFor { model().recommendations.isNotEmpty() && model().categories.size == 3 }
        val first = model().recommendations.map { it.title }
        waitForText(first[0]); waitForText("来自「"); waitForText("安静时光"); waitForText("通勤路上")
        compose.onNodeWithText("换一批").performClick()
        waitFor { model().recommendations.map { it.title } != first }
        // At least one title must differ after the refresh, and that new title must be on screen.
        waitForText(model().recommendations.map { it.title }.first { it !in first })
        compose.onNodeWithText("安静时光").performClick()
        waitForText("夜空的灯"); waitForText("远行")
        compose.onNodeWithText("播放全部").performClick()
        waitFor { model().queue.size == 3 }
        assertEquals(listOf("夜空的灯", "海边的风", "远行"), model().queue.map { it.title })
        compose.onNodeWithText("发现", substring = true).performClick()
        waitForText("通勤路上")
        assertEquals(null, model().selectedCategory)
    }

    // A slow /api/me must not leave the profile looked up under a blank name.
    @Test fun continueCardResumesLastSong() {
        val song = Song(title = "海边的风", artist = "晨光乐队", trackId = "t07")
        // Saves a one-song queue at index 0 and 65 000 ms, which the card shows as 1:05.
        ListeningLedger.get(app).saveResume("tester", false, listOf(song), 0, 65_000)
        stub("POST", "/__stub/slow-me", """{"ms":400}""")
        signIn()
        waitForText("继续上次的音乐"); waitForText("上次听到 1:05")
        compose.onNodeWithText("继续上次的音乐").performClick()
        waitFor { model().current?.title == "海边的风" }
        // A blank token counts as missing, so the resumed song must carry a non-blank token.
        assertNotEquals(null, model().current?.token?.ifBlank { null })
    }
}
