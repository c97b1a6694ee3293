package cn.velvofen.lsmusic

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/** The start: MainActivity past the update check, showing the sign-in screen (README's start command). */
class AppStartTest : AppTestBase() {
    @Test fun startsAtSignIn() {
        launch()
        waitForText("账号")
        println(compose.onRoot(useUnmergedTree = true).printToString())
        compose.onAllNodesWithText("密码", substring = true).fetchSemanticsNodes().isNotEmpty().let(::check)
    }
}
