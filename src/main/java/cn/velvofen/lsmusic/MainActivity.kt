/*
 * Hosts the app's single screen: a FrameLayout root holding a full-size ComposeView, with the same
 * root handed to AppUpdater. onCreate builds the ViewModel first, then the updater, whose two
 * callbacks lift or impose the model's update block, then the Compose content, and only then
 * starts an update check. Back presses go through a fixed priority list of UI layers held in the
 * model.
 */
package cn.velvofen.lsmusic

import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider

class MainActivity : ComponentActivity() {
    private lateinit var model: MusicViewModel
    private lateinit var updater: AppUpdater

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both system bars use the dark style with a transparent scrim, so content draws behind
        // them.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        model = ViewModelProvider(this)[MusicViewModel::class.java]
        val root = FrameLayout(this)
        val compose = ComposeView(this)
        root.addView(compose, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        updater = AppUpdater(this, root, {
            model.allowAfterUpdate()
        }, {
            model.blockForUpdate()
        })
        compose.setContent {
            // This lambda runs an update check with true, while the startup check below passes
            // false.
            LSMusicApp(model, { updater.check(true) }) {
                // Back closes the topmost open layer; with nothing open the task goes to the background
                when {
                    // While the updater blocks, back never closes a layer and only sends the task
                    // to the background.
                    updater.isBlocking() -> moveTaskToBack(true)
                    model.actionSong != null -> model.actionSong = null
                    model.feedbackSong != null -> model.feedbackSong = null
                    model.toolsDialog != null -> model.toolsDialog = null
                    model.queueSheet -> model.queueSheet = false
                    model.playbackSettings -> model.playbackSettings = false
                    model.settings -> model.settings = false
                    model.fullPlayer -> model.fullPlayer = false
                    model.selectedPlaylist != null -> model.closePlaylist()
                    model.selectedCategory != null -> model.closeCategory()
                    model.tab != 0 -> model.tab = 0
                    else -> moveTaskToBack(true)
                }
            }
        }
        updater.check(false)
    }

    override fun onResume() {
        super.onResume()
        if (::updater.isInitialized) updater.onResume()
        if (::model.isInitialized) model.refreshProfile()
    }

    override fun onDestroy() {
        if (::updater.isInitialized) updater.destroy()
        super.onDestroy()
    }
}
