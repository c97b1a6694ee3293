/*
 * Checks that logout asks first and then empties every per-account list and field of the shared
 * model, so a second account sees nothing of the first. Search, history, suggestions and activity
 * are filled before logout, and the dialog must be confirmed. A direct logout call from child mode
 * must also reset the child flag, the parent PIN and the allowed tracks.
 */
package cn.velvofen.lsmusic

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 2: logout asks first, then nothing of the account survives into the next sign-in. */
class SignOutTest : AppTestBase() {
    @Test fun logoutAsksThenClearsAccountState() {
        signIn()
        val m = model()
        waitFor { m.recommendations.isNotEmpty() && m.categories.isNotEmpty() && !m.cloudLoading }
        // Recording a play gives activity history an entry before refresh runs.
        runBlocking { m.api.recordPlay(m.recommendations[0].token, "e1") }
        m.refresh(); m.search("晨光"); m.updateQuery("晨光")
        waitFor { !m.searching && m.searchHistory.isNotEmpty() && m.activityHistory.isNotEmpty() && m.searchSuggestions.isNotEmpty() }
        m.tab = 0
        tap("设置")
        tapText("退出登录")
        waitForText("退出当前账号？")
        assertTrue(m.api.session.loggedIn.value)
        // onLast picks the dialog's confirm button, because the settings row with the same text is
        // still in the tree.
        compose.onAllNodesWithText("退出登录").onLast().performClick()
        waitForText("账号")
        assertFalse(m.api.session.loggedIn.value)
        val left = listOf(m.searchHistory, m.searchResults, m.searchSuggestions, m.recommendations, m.categories,
            m.cloudPlaylists, m.cloudFavorites, m.activityHistory, m.recent, m.queue).filter { it.isNotEmpty() }
        assertEquals(emptyList<Any>(), left)
        assertEquals("" to "", m.query to m.searched)
        signIn("spare", "spare1234")
        tapText("搜索")
        idle(500)
        // substring = true also catches pills or suggestions that hold 晨光 inside longer text.
        assertEquals(0, compose.onAllNodesWithText("晨光", substring = true).fetchSemanticsNodes().size)
        m.switchChild("1234")
        waitFor { m.childMode }
        m.logout()
        waitFor { !m.api.session.loggedIn.value }
        idle(300)
        assertEquals(Triple(false, false, emptySet<String>()), Triple(m.childMode, m.hasParentPin, m.allowedTrackIds))
    }
}
