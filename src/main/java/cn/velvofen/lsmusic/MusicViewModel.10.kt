package cn.velvofen.lsmusic

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val api = NativeApi(application)
    private val readingPrefs: SharedPreferences =
        application.getSharedPreferences("music_prefs", Context.MODE_PRIVATE)
    private var updatesBlocked = false
    private val controllerFuture: ListenableFuture<MediaController> = MediaController.Builder(
        application,
        SessionToken(application, ComponentName(application, MusicService::class.java))
    ).buildAsync()
    private var controller: MediaController? = null

    fun changeLyricSize(value: Float) {
        // The size is clamped to the range 18 to 30 before it is stored, so the saved value is
        // always within that range.
        lyricFontSize = value.coerceIn(18f, 30f)
        readingPrefs.edit().putFloat("font_size", lyricFontSize).apply()
    }

    fun importLyric(song: Song, text: String) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { saveLyricText(getApplication(), song, text) }
                if (current?.key == song.key) loadLyrics(current)
                notice = "歌词已保存，可离线查看"
            } catch (e: Exception) {
                notice = "歌词暂未导入，请选择 2 MB 以内的文本文件"
            }
        }
    }

    fun importLyricFile(song: Song, uri: Uri) {
        viewModelScope.launch {
            try {
                val text = withContext(Dispatchers.IO) {
                    readLyricText(getApplication(), uri)
                }
                // importLyric starts its own coroutine, so a save failure shows its own notice and
                // is never caught here.
                importLyric(song, text)
            } catch (e: Exception) {
                notice = "请选择 2 MB 以内的歌词文本文件"
            }
        }
    }

    fun submitFeedback(song: Song, issue: String, text: String, event: String) {
        if (childMode || toolsBusy) return
        // The busy flag is set before launching, so a second tap during submission returns early.
        toolsBusy = true
        toolsError = ""
        viewModelScope.launch {
            try {
                api.sendSongFeedback(song, issue, text, event)
                feedbackSong = null
                notice = "反馈已提交，可在我的反馈查看处理进度"
            } catch (e: Exception) {
                toolsError = e.message ?: "暂未提交，请稍后重试"
            } finally {
                toolsBusy = false
            }
        }
    }

    fun resumePlayback() {
        if (resolving || !profileReady || !api.session.loggedIn.value || updatesBlocked || !allowListening()) return
        val resume = resumeCandidate ?: return
        resolving = true
        launchAccount {
            try {
                // A failed lookup is not fatal; the queue is rebuilt without resolved tracks
                val resolved = try {
                    // Local songs and blank ids are left out, and duplicates are removed, so each
                    // track is looked up only once.
                    api.resolveTracks(
                        resume.songs
                            .filterNot(Song::isLocal)
                            .map { it.trackId }
                            .filter(String::isNotBlank)
                            .distinct()
                    )
                } catch (e: Exception) {
                    emptyList()
                }
                val rebuilt = withContext(Dispatchers.IO) {
                    rebuildResume(resume, getApplication(), resolved)
                }
                val target = resume.songs[resume.index]
                // Local songs are matched by their file URI and streamed songs by track id,
                // because the rebuilt queue may have dropped or reordered entries, so resume.index
                // cannot be reused.
                val index = rebuilt.indexOfFirst { if (target.isLocal) it.localUri == target.localUri else it.trackId == target.trackId }
                if (index < 0) throw Exception(
                    if (target.isLocal) "上次的本地文件已移除" else "这首歌需要联网重新准备，请稍后继续"
                )
                // Listening permission is checked again because it may have changed while the
                // lookup and rebuild were suspended.
                if (!allowListening()) return@launchAccount
                val player = controller ?: throw Exception("播放器正在连接，请稍后继续")
                player.setMediaItems(rebuilt.map(::mediaItem), index, resume.position)
                player.prepare()
                player.play()
                fullPlayer = true
            } catch (e: Exception) {
                notice = e.message ?: "暂时无法恢复播放"
            } finally {
                resolving = false
            }
        }
    }

    override fun onCleared() {
        // This also releases a controller whose connection has not finished yet.
        MediaController.releaseFuture(controllerFuture)
        super.onCleared()
    }

}
