/*
 * Reacts to the download-complete broadcast by asking the music library to refresh its downloads,
 * keeping the receiver alive with goAsync until that refresh ends or eight seconds pass.
 */
package cn.velvofen.lsmusic

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class DownloadCompletionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        // goAsync lets onReceive return while the coroutine runs, and the pending result must be
        // finished once, which the finally block ensures on success, failure or timeout.
        val pending = goAsync()
        val app = context.applicationContext
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate).launch {
            try {
                withTimeout(8_000) { MusicLibrary.get(app).refreshDownloadsNow() }
            } catch (e: Exception) {
                // Refresh failures and timeouts are ignored; the broadcast is always finished.
            } finally {
                pending.finish()
            }
        }
    }
}
