package cn.velvofen.lsmusic

import android.app.Application
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** 管理本机歌曲、听歌量以及与播放服务的命令交互。 */
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val api = NativeApi(application)
    val library = MusicLibrary(application)
    internal val ledger = ListeningLedger(application)
    private var controller: MediaController? = null
    private var lyricJob: Job? = null

    fun forgetLocalSong(song: Song) {
        if (childMode) return
        removeLocalFromQueue(song.localUri)
        library.forgetImported(song.localUri)
        notice = "已移出列表，原文件保留"
    }

    fun clearProblemDownloads() {
        if (childMode) return
        notice = "已清理 ${library.clearProblemRecords()} 条待处理记录"
    }

    fun retryProblemDownloads() {
        if (childMode || libraryBusy || !profileReady || !api.session.loggedIn.value) return
        libraryBusy = true
        // libraryBusy is cleared on any completion, including failure or cancellation.
        launchAccount { retryProblemDownloads(this) }
            .invokeOnCompletion { libraryBusy = false }
    }

    fun toggleShuffle() {
        controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    }

    fun toggleRepeat() {
        controller?.let {
            // Cycles OFF → ALL → ONE → OFF.
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    fun queuePlay(index: Int) {
        if (allowListening()) {
            controller?.seekToDefaultPosition(index)
            controller?.play()
        }
    }

    private fun loadLyrics(song: Song?) {
        // Cancelling the earlier lookup keeps a slow reply for the previous song from overwriting
        // this one.
        lyricJob?.cancel()
        // Reset before the null check, so a null song clears the lyric.
        lyric = ""
        lyricLoading = false
        if (song == null) return
        lyricLoading = true
        lyricJob = viewModelScope.launch {
            try {
                lyric = api.lyric(song)
            } catch (e: Exception) {
                // A failed lookup simply leaves the lyric empty.
            } finally {
                lyricLoading = false
            }
        }
    }

    fun download(song: Song) {
        viewModelScope.launch {
            try {
                notice = "正在准备下载…"
                // An unfinished managed record for the same song key is resumed rather than
                // creating a second download.
                val existing = library.downloads.value.firstOrNull {
                    it.song.key == song.key && it.managed && it.state != "已下载"
                }
                if (existing != null) {
                    library.resumeManaged(existing.id)
                    notice = "已继续准备下载"
                } else {
                    // When any record for this key has managerId 0, the id and localUri are
                    // cleared before resolving.
                    val withoutStaleIdentity = if (library.downloads.value.any {
                            it.song.key == song.key && it.managerId == 0L
                        }) song.copy(id = "", localUri = "") else song
                    val ready = resolve(withoutStaleIdentity)
                    // download returns false when the song is already listed.
                    notice = if (library.download(ready)) "已加入下载，可在音乐库查看"
                        else "这首歌已在下载列表中"
                }
            } catch (e: Exception) {
                notice = e.message ?: "暂时无法下载"
            }
        }
    }

    private fun updateListeningLabels() {
        val quota = ledger.quota(api.session.username)
        quotaMinutes = quota.minutes
        quotaUsed = quota.used
        quotaRemaining = quota.remaining
        practiceRemaining = getApplication<Application>()
            .getSharedPreferences("repeat_practice", 0)
            .getInt("remaining", 0)
        practiceCompleted = getApplication<Application>()
            .getSharedPreferences("repeat_practice", 0).getBoolean("completed", false)
    }

    fun refreshListeningPolicy() {
        val username = api.session.username
        viewModelScope.launch {
            try {
                val policy = api.listeningPolicy()
                // Drop the result if the account changed while the request was in flight, so one
                // user's policy is never stored under another.
                if (api.session.username == username) {
                    ledger.updatePolicy(username, policy)
                    updateListeningLabels()
                }
            } catch (e: Exception) {
                // On failure, labels are still refreshed from whatever policy the ledger already
                // holds.
                updateListeningLabels()
            }
        }
    }

    private fun allowListening(): Boolean {
        if (!childMode) return true
        val remaining = ledger.quota(api.session.username).remaining
        // A null remaining means no limit applies. Only exactly zero blocks playback and opens the
        // parent dialog.
        if (remaining != null && remaining == 0) {
            notice = "今日儿歌额度已用完，请家长解锁"
            parentError = ""
            parentDialog = true
            return false
        }
        return true
    }

    fun openTools(kind: String) {
        // In child mode these kinds are refused. Other kinds open without loading.
        if (childMode && kind in listOf("stats", "feedbacks")) return
        toolsDialog = kind
        toolsError = ""
        if (kind in listOf("stats", "feedbacks")) loadTools(kind)
    }

    fun loadTools(kind: String = toolsDialog.orEmpty()) {
        // A call made while another is running is dropped, not queued.
        if (toolsBusy) return
        toolsBusy = true
        toolsError = ""
        val username = api.session.username
        viewModelScope.launch {
            runCatching {
                if (kind == "stats") {
                    // Both requests run in parallel. If either fails, the scope cancels the other,
                    // and neither the policy nor the stats are applied.
                    coroutineScope {
                        val fetchedStats = async { api.listeningStats() }
                        val fetchedPolicy = async { api.listeningPolicy() }
                        fetchedPolicy.await() to fetchedStats.await()
                    }.let { (policy, value) ->
                        ledger.updatePolicy(username, policy)
                        stats = value
                        updateListeningLabels()
                    }
                } else {
                    coroutineScope {
                        val fetchedSubjects = async { api.feedbackSubjects() }
                        val fetchedRecords = async { api.feedbackList() }
                        // If the records request fails, subjects stay updated while feedbacks keep
                        // their old value.
                        subjects = fetchedSubjects.await()
                        feedbacks = fetchedRecords.await()
                    }
                }
            }.onFailure { toolsError = it.message ?: "暂时无法读取内容" }
            // Runs on success and on failure, because runCatching catches the exception first.
            toolsBusy = false
        }
    }

    fun saveDailyQuota(minutes: Int, secret: String, password: Boolean) {
        if (toolsBusy) return
        toolsBusy = true
        toolsError = ""
        val username = api.session.username
        viewModelScope.launch {
            try {
                val policy = api.saveListeningPolicy(minutes, secret, password)
                if (api.session.username == username) {
                    ledger.updatePolicy(username, policy)
                    updateListeningLabels()
                    toolsDialog = null
                    notice = "已更新儿童每日额度"
                }
            } catch (e: Exception) {
                toolsError = e.message ?: "设置暂未保存"
            } finally {
                toolsBusy = false
            }
        }
    }

    fun setPractice(count: Int) {
        val player = controller ?: return
        // A count of 0 (cancel) is always sent. Positive counts need child mode, a current song
        // and remaining quota.
        if (count > 0 && (!childMode || current == null || !allowListening())) return
        val command = SessionCommand("cn.velvofen.lsmusic.PRACTICE", Bundle.EMPTY)
        val result = player.sendCustomCommand(command, Bundle().apply { putInt("count", count) })
        // Runs on the main executor so state writes happen on the main thread. If get() throws,
        // runCatching leaves the notice unchanged.
        result.addListener({ runCatching {
            notice = if (result.get().resultCode == SessionResult.RESULT_SUCCESS) {
                toolsDialog = null
                if (count == 0) "已取消重复练习" else "当前儿歌将播放 $count 遍"
            } else "请先选择一首可播放的儿歌"
        } }, ContextCompat.getMainExecutor(getApplication()))
    }

}
