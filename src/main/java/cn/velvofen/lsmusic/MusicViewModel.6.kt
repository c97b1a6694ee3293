package cn.velvofen.lsmusic

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val api = NativeApi(application)
    private val ledger = ListeningLedger(application)

    // 儿童模式下允许播放的曲目 id
    private var allowedKids: Set<String> = emptySet()

    // 每次打开或关闭歌单都递增，用来丢弃过期请求的结果
    private var categoryGeneration = 0
    private var categoriesJob: Job? = null
    private var categoryJob: Job? = null

    var notice by mutableStateOf("")
    var current by mutableStateOf<Song?>(null)
    var queue by mutableStateOf(emptyList<Song>())
    var isPlaying by mutableStateOf(false)
    var buffering by mutableStateOf(false)
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var shuffle by mutableStateOf(false)
    var repeatMode by mutableIntStateOf(0)
    var lyric by mutableStateOf("")
    var lyricLoading by mutableStateOf(false)
    var resolving by mutableStateOf(false)

    fun refreshCategories() {
        // Does nothing while logged out or while a refresh is already running.
        if (!api.session.loggedIn.value || categoriesJob?.isActive == true) return
        setCategoriesLoading(true)
        setCategoriesError("")
        categoriesJob = viewModelScope.launch {
            try {
                val fetched = api.categories()
                // The fetched list is dropped if the user logged out during the request.
                if (api.session.loggedIn.value) setCategories(fetched)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                setCategoriesError(error.message ?: "分类暂时无法加载")
            } finally {
                setCategoriesLoading(false)
            }
        }
    }

    fun openCategory(category: MusicCategory) {
        val generation = ++categoryGeneration
        categoryJob?.cancel()
        setSelectedCategory(category)
        setCategorySongs(emptyList())
        setCategoryError("")
        setCategoryLoading(true)
        setTab(0)
        categoryJob = viewModelScope.launch {
            try {
                val (detail, fetchedSongs) = api.category(category.id)
                // Results apply only if no newer open or close happened meanwhile and the user is
                // still logged in, so a slow reply never overwrites the current playlist.
                if (generation == categoryGeneration && api.session.loggedIn.value) {
                    setSelectedCategory(detail)
                    setCategorySongs(fetchedSongs)
                }
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so that a superseded request is not shown as an error.
                throw cancellation
            } catch (error: Exception) {
                if (generation == categoryGeneration) setCategoryError(error.message ?: "歌单暂时无法加载")
            } finally {
                // Only the latest request clears loading, so an older request finishing late
                // cannot hide the spinner of a newer one.
                if (generation == categoryGeneration) setCategoryLoading(false)
            }
        }
    }

    fun closeCategory() {
        // Bumping the generation makes any in-flight request leave the cleared state alone.
        categoryGeneration++
        categoryJob?.cancel()
        setSelectedCategory(null)
        setCategorySongs(emptyList())
        setCategoryLoading(false)
        setCategoryError("")
    }

    // ================ 播放器 ================

    private var controller: MediaController? = null

    /** 把播放器当前态拉进 Compose 状态 */
    private fun syncPlayer() {
        val c = controller ?: return
        isPlaying = c.isPlaying
        buffering = c.playbackState == Player.STATE_BUFFERING
        setPlaybackSpeed(c.playbackParameters.speed)
        shuffle = c.shuffleModeEnabled
        repeatMode = c.repeatMode
        val newCurrent = c.currentMediaItem?.mediaMetadata?.extras
            ?.getString("song")?.let { runCatching { Song.from(JSONObject(it)) }.getOrNull() }
        if (newCurrent != current) { current = newCurrent; loadLyrics(newCurrent)
            // With nothing playing, a resume entry is offered; in child mode, only if its track is
            // allowed.
            if (newCurrent == null) setResumeCandidate(
                ledger.resume(api.session.username, childMode)?.takeIf { !childMode || it.songs[it.index].trackId in allowedKids }
            )
        }
        // Items without a parsable song extra are skipped, so indices here can differ from the
        // controller's.
        queue = (0 until c.mediaItemCount).mapNotNull {
            c.getMediaItemAt(it).mediaMetadata.extras?.getString("song")
                ?.let { raw -> runCatching { Song.from(JSONObject(raw)) }.getOrNull() }
        }
        // Negative times from the player, such as an unknown duration, are shown as 0.
        position = c.currentPosition.coerceAtLeast(0)
        duration = c.duration.coerceAtLeast(0)
    }

    // ================ 登录 ================
    fun login(username: String, password: String) {
        if (loginBusy) return
        loginBusy = true; setLoginError("")
        viewModelScope.launch {
            try {
                // Only the username is trimmed.
                api.login(username.trim(), password)
            }
            catch (exception: Exception) {
                setLoginError(exception.message ?: "连接失败，请重试")
            }
            finally { loginBusy = false }
        }
    }
}
