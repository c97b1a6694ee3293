/*
 * Drives the search screen through the Compose test rule and checks both what the screen shows and
 * what the model holds. Typing shows 晨光合唱团, submitting loads four titles, 加载更多 appends a fifth row
 * below them, and history pills re-run or clear past queries on the server too. A second case has
 * the stub cut a search short, then checks that 重新加载 completes the page and that history keeps the
 * query once.
 */
package cn.velvofen.lsmusic

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 4: suggestions, streamed pages with load more and retry, history pills and clearing. */
class SearchTest : AppTestBase() {
    /**
     * Expected first-page titles in server order; both tests compare model results against this
     * list, and a cut page keeps take(2) of it.
     */
    private val page1 = listOf("小星星", "两只老虎", "拔萝卜", "海边的风")

    private fun typeAndSearch(text: String) {
        tapText("搜索")
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // Submitting only after 晨光合唱团 is on screen lets the typed text settle before the IME
        // action fires.
        waitForText("晨光合唱团")
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    /**
     * Top edge in root coordinates, so a larger value means lower on screen; this is how the test
     * proves an appended row sits after the existing ones.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun suggestionsPagesAndHistory() {
        signIn()
        typeAndSearch("晨光")
        waitFor { !model().searching }
        assertEquals(page1, model().searchResults.map { it.title })
        page1.forEach(::waitForText)
        compose.onNodeWithText("加载更多").performClick()
        waitForText("雨后晴天")
        assertEquals(page1 + "雨后晴天", model().searchResults.map { it.title })
        assertTrue(top("雨后晴天") > top("海边的风"))
        tap("清除 搜索内容")
        waitForText("搜索历史")
        compose.onNodeWithText("晨光").performClick()
        // A history pill refills the query and searches again; a size of 4 shows that only the
        // first page came back, not the five rows loaded earlier.
        waitFor { model().query == "晨光" && !model().searching && model().searchResults.size == 4 }
        tap("清除 搜索内容")
        waitForText("搜索历史")
        compose.onNodeWithText("清空").performClick()
        waitFor { model().searchHistory.isEmpty() }
        // Checks the server as well, so clearing cannot pass on local state alone.
        assertEquals(emptyList<String>(), runBlocking { model().api.searchHistory() })
    }

    @Test fun incompletePageRetries() {
        signIn()
        // Asks the stub to cut the next search short; the assertion below shows only two of the
        // four titles arrive.
        stub("POST", "/__stub/cut-search", """{"pages":1}""")
        typeAndSearch("晨光")
        waitForText("本页搜索暂未完成")
        assertEquals(page1.take(2), model().searchResults.map { it.title })
        compose.onNodeWithText("重新加载").performClick()
        waitFor { model().searchResults.size == 4 && !model().loadingMore }
        assertEquals(page1, model().searchResults.map { it.title })
        waitForText("加载更多")
        // One entry after the retry, so reloading a page does not record the query a second time.
        assertEquals(listOf("晨光"), model().searchHistory)
    }
}
