/*
 * Checks that a rejected password shows the server's error and keeps the session signed out, and
 * that retyping only the password then signs in and stores the username.
 */
package cn.velvofen.lsmusic

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test

/** Job 2: signing in through MainActivity's form against the server stand-in. */
class AccountTest : AppTestBase() {
    @Test fun wrongPasswordShowsServerErrorThenSignsIn() {
        signIn(password = "wrong")
        waitForText("账号或密码错误")
        assertFalse(NativeSession.get(app).loggedIn.value)
        // Field 1 is the password as signIn filled it; replacement drops the wrong text instead of
        // adding to it.
        compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[1].performTextReplacement("test1234")
        compose.onNodeWithText("登录").performClick()
        waitFor { model().profileReady }
        assertTrue(NativeSession.get(app).loggedIn.value)
        assertEquals("tester", NativeSession.get(app).username)
    }
}
