package cn.velvofen.lsmusic

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import java.util.concurrent.CancellationException

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val api = NativeApi(AuthStore(application), DeviceStore(application))
    val library = MusicLibrary(application)
    private val timerPrefs = application.getSharedPreferences("sleep_timer", Context.MODE_PRIVATE)
    private val profileCache = application.getSharedPreferences("profile", Context.MODE_PRIVATE)
    private var accountGeneration = 0
    private var cloudJob: Job? = null
    private var controller: MediaController? = null
    private var profileJob: Job? = null

    fun switchChild(secret: String, usePassword: Boolean = false) {
        // Blocks a second request while one is in flight; the finally block clears the flag.
        if (parentBusy) return
        parentBusy = true
        parentError = ""
        viewModelScope.launch {
            try {
                // Requests the opposite of the current mode.
                val profile = api.childMode(!childMode, secret, usePassword)
                profileCache.edit().putString(profileKey(), profile.toString()).apply()
                applyProfile(profile)
                // The current queue is stopped and emptied when the mode changes.
                controller?.pause()
                controller?.clearMediaItems()
                parentDialog = false
                settings = false
                profileJob?.cancel()
                profileJob = null
                refreshProfile()
            } catch (e: Exception) {
                parentError = e.message ?: "操作失败，请重试"
            } finally {
                parentBusy = false
            }
        }
    }

    private fun updateSleepLabel() {
        val deadline = timerPrefs.getLong("deadline", 0)
        sleepLabel = when {
            timerPrefs.getBoolean("finish_current", false) -> "播完当前歌曲停止"
            // Rounds up, so 90 s left reads 1 + 1 = 2 minutes, and an expired deadline still reads
            // 1. The deadline must be in the elapsedRealtime clock.
            deadline > 0 -> "剩余 ${((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0) / 60000 + 1)} 分钟"
            else -> "未设置"
        }
    }

    fun setSleep(minutes: Int) {
        val player = controller ?: run {
            notice = "播放器尚未连接，请稍后重试"
            return
        }
        player.sendCustomCommand(
            SessionCommand("cn.velvofen.lsmusic.SLEEP", Bundle.EMPTY),
            Bundle().apply { putInt("minutes", minutes) }
        )
        sleepDialog = false
        // -1 means stop after the current song, and 0 cancels the timer.
        notice = when (minutes) {
            -1 -> "播完当前歌曲后停止"
            0 -> "已取消定时关闭"
            else -> "将在 $minutes 分钟后停止播放"
        }
    }

    fun refreshCloud() {
        if (childMode || !profileReady) return
        // Only the latest refresh may run.
        cloudJob?.cancel()
        val generation = accountGeneration
        cloudLoading = true
        cloudError = ""
        cloudJob = viewModelScope.launch {
            try {
                val playlists = api.cloudPlaylists()
                val favorite = playlists.firstOrNull { it.favorite }
                val favorites = favorite?.let { api.cloudPlaylist(it.id).second }.orEmpty()
                // Results from a previous account are dropped.
                if (generation == accountGeneration && !childMode) {
                    cloudPlaylists = playlists
                    cloudFavorites = favorites
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A stale job leaves the error and loading state to the current account's refresh.
                if (generation != accountGeneration) return@launch
                cloudError = e.message ?: "同步失败，请重试"
            } finally {
                if (generation == accountGeneration) cloudLoading = false
            }
        }
    }

    fun favorite(song: Song) {
        if (childMode) return
        // Read before the request so the local state is the one the user saw.
        val wasLocal = library.favorites.value.any { it.key == song.key }
        // Local songs with no track id live only in the local library.
        if (song.isLocal && song.trackId.isBlank()) {
            library.favorite(song)
            return
        }
        launchAccount {
            try {
                val resolved = resolve(song)
                if (resolved.trackId.isBlank()) throw Exception("请重新搜索这首歌后收藏")
                // Toggles: adds when absent from cloud favourites, otherwise removes.
                val add = cloudFavorites.none { it.key == song.key }
                api.favoriteTracks(listOf(resolved.trackId), add)
                if (wasLocal) library.favorite(song)
                refreshCloud()
                notice = if (add) "已收藏到云端" else "已取消收藏"
            } catch (e: Exception) {
                notice = e.message ?: "收藏失败，请重试"
            }
        }
    }

    fun batchFavorite(songs: List<Song>) {
        if (childMode) return
        launchAccount {
            try {
                val unique = songs.distinctBy { it.key }
                val resolved = unique.map { resolve(it) }
                val previous = cloudFavorites
                // One song not yet in the cloud makes the whole batch an add. It removes only when
                // every song is already there.
                val add = unique.any { song -> previous.none { it.key == song.key } }
                // Songs that resolve to a blank track id are skipped.
                api.favoriteTracks(resolved.map { it.trackId }.filter { it.isNotBlank() }, add)
                refreshCloud()
                notice = if (add) "已批量收藏 ${unique.size} 首" else "已取消收藏"
            } catch (e: Exception) {
                notice = e.message ?: "批量收藏失败"
            }
        }
    }

    fun batchDownload(songs: List<Song>) {
        launchAccount {
            val context = getApplication<Application>()
            if (!Downloader(context).available) {
                notice = "当前版本未内置下载器"
                return@launchAccount
            }
            val unique = songs.distinctBy { it.key }
            notice = "开始下载 ${unique.size} 首，请稍候"
            // Cancelling the job interrupts the blocking downloads.
            runInterruptible(Dispatchers.IO) {
                unique.forEach { song ->
                    try {
                        Downloader(context).download(song.downloadTarget())
                    } catch (e: Exception) {
                        // A failed song does not stop the remaining downloads.
                    }
                }
            }
            notice = "批量下载任务已提交"
        }
    }
}
