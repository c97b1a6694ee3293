/*
 * Runs the app's updater against the stub server's update modes and reads AppUpdater's private
 * views by reflection. With no update the gate stays hidden and no dialog appears. An optional
 * update offers a dialog whose negative button stores the skipped version. A later manual check
 * downloads the APK behind the app and hands it to the installer. A forced update shows the gate
 * before sign-in, blocks playback and back navigation, and reaches the installer after the
 * download finishes. finishDownload does the download and package-parsing work by hand in between.
 */
package cn.velvofen.lsmusic

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.compose.ui.test.*
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.net.URL
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Job 1: AppUpdater under the stand-in's three update policies. */
class UpdateGateTest : AppTestBase() {
    /**
     * The field is looked up by name, so renaming it in AppUpdater breaks these tests at run time
     * rather than at compile time.
     */
    private fun field(name: String) = AppUpdater::class.java.getDeclaredField(name).apply { isAccessible = true }.get(updater())
    private fun gateTitle() = (field("title") as TextView).text.toString()
    /**
     * The tests read skipped and download_id from app_updates, so they depend on those key names.
     */
    private val prefs get() = app.getSharedPreferences("app_updates", 0)
    private val downloads get() = shadowOf(app.getSystemService(DownloadManager::class.java))

    @Test fun noneLetsInAndOptionalOffersUntilPostponed() {
        launch()
        assertEquals(View.GONE, (field("gate") as View).visibility)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        scenario.close()
        stub("POST", "/__stub/update", """{"mode":"optional"}""")
        launch()
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 2.6.0", shadowOf(offer).title)
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // Postponing stores 13 under skipped, the same version code that finishDownload gives the
        // archive.
        assertEquals(13, prefs.getInt("skipped", 0))
        scenario.close()
        launch()
        // getLatestAlertDialog still returns the earlier dialog after relaunch, so the check is
        // isShowing rather than null.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        signIn()
        openSetting("检查更新")
        waitFor { ShadowAlertDialog.getLatestAlertDialog().isShowing }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button enqueues exactly one DownloadManager request.
        assertEquals(1, downloads.requestCount)
        // An optional download polls behind the app: no gate
        assertEquals(View.GONE, (field("gate") as View).visibility)
        finishDownload()
        assertEquals(APK, installerStarted())
        // Backed out of the installer: 下载更新 opens it again
        tapText("检查更新")
        waitFor { ShadowAlertDialog.getLatestAlertDialog().isShowing }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(APK, installerStarted())
        assertEquals(View.GONE, (field("gate") as View).visibility)
    }

    @Test fun forcedKeepsGateBlocksPlayAndHandsVerifiedApkToInstaller() {
        stub("POST", "/__stub/update", """{"mode":"forced"}""")
        bindService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The gate title must read 需要更新才能继续 before signIn runs, so a forced update blocks from the
        // first screen.
        waitFor { gateTitle() == "需要更新才能继续" }
        signIn()
        waitFor { model().recommendations.isNotEmpty() }
        tapText(model().recommendations[0].title)
        // Tapping a track while gated must not start resolving it.
        assertFalse(model().resolving)
        scenario.onActivity {
            model().settings = true
            // With settings open, back moves the task behind others and leaves settings open while
            // the updater stays blocking.
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(shadowOf(it).isTaskMovedToBack && model().settings && updater().isBlocking)
            (field("action") as Button).performClick()
        }
        finishDownload()
        waitFor { gateTitle() == "更新已准备好" }
        assertEquals(APK, installerStarted())
    }

    /** The host's part: DownloadManager fetches the file, the package parser reads it, the app is signed. */
    private fun finishDownload() {
        // The id saved under download_id selects the shadow request that the updater enqueued.
        val request = shadowOf(downloads.getRequest(prefs.getLong("download_id", -1)))
        // Fetches the request URI and writes it to the request's destination path, doing the
        // download by hand.
        val file = File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(URL(request.uri.toString()).readBytes()) }
        val pm = shadowOf(app.packageManager)
        val signer = arrayOf(Signature("0a0b"))
        // The installed app and the archive share one signature and package name.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = signer
        pm.setPackageArchiveInfo(file.path, PackageInfo().apply { packageName = app.packageName; longVersionCode = 13; signatures = signer })
        pm.setCanRequestPackageInstalls(true)
        // Success is set last, so the file and package data are in place before the download reads
        // as finished.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
    }

    private fun installerStarted(): String? {
        var type: String? = null
        // Polls the next started activity until one carries a type, and returns the MIME type of
        // the intent that launched.
        waitFor { scenario.onActivity { type = shadowOf(it).nextStartedActivity?.type }; type != null }
        return type
    }

    /**
     * MIME type for Android package archives, compared against the started intent's type.
     */
    private companion object { const val APK = "application/vnd.android.package-archive" }
}
