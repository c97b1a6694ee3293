/*
 * Keeps every piece of UI state as Compose-observable values and drives a Media3 MediaController
 * that connects asynchronously to PlaybackService. The init block wires the controller listener, a
 * 400 ms polling loop for timer, quota and position labels, and a collector of the session's login
 * flow. Network work runs in viewModelScope coroutines, and each one compares a generation counter
 * (accountGeneration, searchGeneration, categoryGeneration, playlistGeneration) against the value
 * it captured, so that a switched account, a newer request or a closed screen drops late results.
 * applyProfile is the single place where child mode flips: it tears down cross-screen UI and
 * empties the player. Playback paths pass songs through resolve() and turn them into MediaItems
 * whose extras carry the song JSON, which syncPlayer later reads back into current and queue.
 */
package cn.velvofen.lsmusic

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import cn.velvofen.lsmusic.batchDownload as downloadBatch
import cn.velvofen.lsmusic.batchFavorite as favoriteBatch
import com.google.common.util.concurrent.ListenableFuture
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Holds all UI state for the app and connects it to `PlaybackService` through a `MediaController`.
 * Per-account flags are read from the "account_profiles" preferences, keyed by username.
 */
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every network call and every session query goes through this object: the loggedIn flow, the
     * username used as the ledger and cache key, and playback tokens and covers.
     */
    val api = NativeApi(application)
    val library = MusicLibrary.get(application)
    internal val ledger = ListeningLedger.get(application)

    private val readingPrefs = application.getSharedPreferences("lyric_reading", Context.MODE_PRIVATE)

    /**
     * This class only reads "deadline" and "finish_current", from updateSleepLabel. setSleep sends
     * a session command and never writes these keys itself.
     */
    private val timerPrefs = application.getSharedPreferences("sleep_timer", Context.MODE_PRIVATE)

    /**
     * Maps the lowercased username from profileKey() to the last profile JSON. refreshProfile
     * reads it to paint the first screen, and both refreshProfile and switchChild overwrite it
     * after a successful fetch.
     */
    private val profileCache = application.getSharedPreferences("account_profiles", Context.MODE_PRIVATE)

    /**
     * The resume point offered to the UI and consumed by resumePlayback. applyProfile sets it, and
     * so does syncPlayer whenever the player's current item becomes null. In child mode it stays
     * null unless the saved track is in allowedTrackIds.
     */
    internal var resumeCandidate by mutableStateOf<ResumeState?>(null)

    /**
     * Holds the kind of tools dialog that is open. openTools loads data immediately only for
     * "stats" and "feedbacks"; setPractice and saveDailyQuota close it by setting it back to null.
     */
    var toolsDialog by mutableStateOf<String?>(null)
    var toolsBusy by mutableStateOf(false)
    var toolsError by mutableStateOf("")
    var toolsStats by mutableStateOf<JSONObject?>(null)
    /**
     * The private holders from here on back the forwarding properties declared after
     * controllerFuture. Compose tracks reads through those getters in the same way as the
     * delegated vars.
     */
    private val myFeedbacksState: MutableState<List<JSONObject>> = mutableStateOf(emptyList())
    private val feedbackSongState: MutableState<Song?> = mutableStateOf(null)
    private val cancelDownloadDialogState: MutableState<SavedDownload?> = mutableStateOf(null)
    private val quotaMinutesState: MutableIntState = mutableIntStateOf(0)
    private val quotaUsedState: MutableIntState = mutableIntStateOf(0)
    private val quotaRemainingState: MutableState<Int?> = mutableStateOf(null)
    private val practiceRemainingState: MutableIntState = mutableIntStateOf(0)
    private val practiceCompletedState: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Example: a stored 35f opens as 30f and a stored 12f opens as 18f, so the range always
     * matches the one changeLyricSize enforces.
     */
    private val lyricFontSizeState: MutableFloatState = mutableFloatStateOf(readingPrefs.getFloat("font_size", 20f).coerceIn(18f, 30f))
    private val profileReadyState: MutableState<Boolean> = mutableStateOf(false)
    private val profileErrorState: MutableState<String> = mutableStateOf("")
    private val childModeState: MutableState<Boolean> = mutableStateOf(false)
    private val hasParentPinState: MutableState<Boolean> = mutableStateOf(false)
    private val parentDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val parentErrorState: MutableState<String> = mutableStateOf("")
    private val parentBusyState: MutableState<Boolean> = mutableStateOf(false)
    private val sleepDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val playbackSettingsState: MutableState<Boolean> = mutableStateOf(false)
    private val playbackSpeedState: MutableFloatState = mutableFloatStateOf(1f)
    private val libraryBusyState: MutableState<Boolean> = mutableStateOf(false)
    private val sleepLabelState: MutableState<String> = mutableStateOf("")
    private val cloudFavoritesState: MutableState<List<Song>> = mutableStateOf(emptyList())
    private val cloudPlaylistsState: MutableState<List<CloudPlaylist>> = mutableStateOf(emptyList())
    private val cloudLoadingState: MutableState<Boolean> = mutableStateOf(false)
    private val cloudErrorState: MutableState<String> = mutableStateOf("")
    private val selectedPlaylistState: MutableState<CloudPlaylist?> = mutableStateOf(null)
    private val playlistSongsState: MutableState<List<Song>> = mutableStateOf(emptyList())
    private val playlistLoadingState: MutableState<Boolean> = mutableStateOf(false)
    private val playlistErrorState: MutableState<String> = mutableStateOf("")
    private val playlistNameDialogState: MutableState<Boolean> = mutableStateOf(false)
    private val playlistRenameState: MutableState<CloudPlaylist?> = mutableStateOf(null)
    private val batchSongsState: MutableState<List<Song>?> = mutableStateOf(null)
    private val playlistPickerState: MutableState<List<Song>?> = mutableStateOf(null)
    /**
     * Stays null until controllerFuture completes on the main executor. Every player call in this
     * class uses ?. or returns early, so actions taken before the connection are ignored or turned
     * into a notice.
     */
    internal var controller: MediaController? = null
    private val searchHistoryState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val searchSuggestionsState: MutableState<List<String>> = mutableStateOf(emptyList())
    private val recommendationsState: MutableState<List<Song>> = mutableStateOf(emptyList())
    private val recommendationsLoadingState: MutableState<Boolean> = mutableStateOf(false)
    private val recommendationsErrorState: MutableState<String> = mutableStateOf("")
    /**
     * Coroutines capture this value when they launch and discard their results if it differs when
     * they resume. applyProfile increments it whenever child mode flips.
     */
    internal var accountGeneration = 0
    /**
     * Set by blockForUpdate and cleared by allowAfterUpdate. While it is true, play, toggle and
     * resumePlayback refuse to start, and the init listener re-applies the block if it was
     * requested before the controller connected.
     */
    private var updatesBlocked = false
    private var playlistJob: Job? = null
    /**
     * Incremented by openPlaylist and closePlaylist. A playlist load writes its songs, its error
     * and its loading flag only while its captured value is still current.
     */
    private var playlistGeneration = 0
    // 儿童模式下允许播放的曲目 id
    internal var allowedTrackIds: Set<String> = emptySet()

    /**
     * Jobs started by launchAccount. Each one removes itself when it completes, including on
     * cancellation, so the set only holds running work.
     */
    private val accountActions = mutableSetOf<Job>()

    /**
     * refreshProfile returns early while this job is active, so concurrent calls never start a
     * second fetch. switchChild cancels it and sets it to null to force a fresh fetch.
     */
    internal var profileJob: Job? = null
    internal var cloudJob: Job? = null
    internal var suggestionJob: Job? = null

    // UI navigation
    var tab by mutableIntStateOf(0)
    var libraryTab by mutableIntStateOf(0)
    var fullPlayer by mutableStateOf(false)
    var settings by mutableStateOf(false)
    var queueSheet by mutableStateOf(false)
    var actionSong by mutableStateOf<Song?>(null)
    
    var categories by mutableStateOf(emptyList<MusicCategory>())
    var categoriesLoading by mutableStateOf(false)
    var categoriesError by mutableStateOf("")

    var selectedCategory by mutableStateOf<MusicCategory?>(null)
    var categorySongs by mutableStateOf(emptyList<Song>())
    var categoryLoading by mutableStateOf(false)
    var categoryError by mutableStateOf("")
    var query by mutableStateOf("")
    var searched by mutableStateOf("")
    var searchResults by mutableStateOf(emptyList<Song>())
    var searching by mutableStateOf(false)
    var searchError by mutableStateOf("")
    var loadingMore by mutableStateOf(false)
    var searchNextPage by mutableStateOf<Int?>(null)
    var searchIncomplete by mutableStateOf(false)
    var searchCapped by mutableStateOf(false)
    var recent by mutableStateOf(emptyList<Song>())
    var activityHistory by mutableStateOf(emptyList<HistoryItem>())
    var playCount by mutableIntStateOf(0)
    var historyError by mutableStateOf("")
    var historyLoading by mutableStateOf(false)
    var loginBusy by mutableStateOf(false)
    var loginError by mutableStateOf("")
    var notice by mutableStateOf("")
    /**
     * refreshCategories skips the call while this job is active, and applyProfile cancels it when
     * child mode changes.
     */
    internal var categoriesJob: Job? = null
    private var categoryJob: Job? = null
    // 每次打开或关闭歌单都递增，用来丢弃过期请求的结果
    private var categoryGeneration = 0
    internal var searchJob: Job? = null
    internal var searchGeneration = 0
    /**
     * Derived only in syncPlayer from the controller's current item extras. A change of value
     * triggers loadLyrics, and a change to null also recomputes resumeCandidate.
     */
    var current by mutableStateOf<Song?>(null)
    var queue by mutableStateOf(emptyList<Song>())
    var isPlaying by mutableStateOf(false)
    var buffering by mutableStateOf(false)
    /**
     * Kept at 0 or above everywhere they are assigned, because the controller reports an unknown
     * duration as a negative constant.
     */
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    var shuffle by mutableStateOf(false)
    var repeatMode by mutableIntStateOf(Player.REPEAT_MODE_OFF)
    var lyric by mutableStateOf("")
    var lyricLoading by mutableStateOf(false)
    var resolving by mutableStateOf(false)
    private var lyricJob: Job? = null
    private var playJob: Job? = null

    /**
     * Starts the connection to PlaybackService's session as soon as the ViewModel is created.
     * onCleared releases this future, which also releases the controller once it has been built.
     */
    private val controllerFuture: ListenableFuture<MediaController> =
        MediaController.Builder(
            application,
            SessionToken(application, ComponentName(application, PlaybackService::class.java))
        ).buildAsync()

    /**
     * This and every forwarding property below simply read or write their private state holder, so
     * UI code can use plain assignment while Compose still observes each change.
     */
    var myFeedbacks: List<JSONObject>
        get() = myFeedbacksState.value
        set(value) {
            myFeedbacksState.value = value
        }

    var feedbackSong: Song?
        get() = feedbackSongState.value
        set(value) {
            feedbackSongState.value = value
        }

    var cancelDownloadDialog: SavedDownload?
        get() = cancelDownloadDialogState.value
        set(value) {
            cancelDownloadDialogState.value = value
        }

    var quotaMinutes: Int
        get() = quotaMinutesState.intValue
        set(value) {
            quotaMinutesState.intValue = value
        }

    var quotaUsed: Int
        get() = quotaUsedState.intValue
        set(value) {
            quotaUsedState.intValue = value
        }

    var quotaRemaining: Int?
        get() = quotaRemainingState.value
        set(value) {
            quotaRemainingState.value = value
        }

    var practiceRemaining: Int
        get() = practiceRemainingState.intValue
        set(value) {
            practiceRemainingState.intValue = value
        }

    var practiceCompleted: Boolean
        get() = practiceCompletedState.value
        set(value) {
            practiceCompletedState.value = value
        }

    var lyricFontSize: Float
        get() = lyricFontSizeState.floatValue
        set(value) {
            lyricFontSizeState.floatValue = value
        }

    var profileReady: Boolean
        get() = profileReadyState.value
        set(value) {
            profileReadyState.value = value
        }

    var profileError: String
        get() = profileErrorState.value
        set(value) {
            profileErrorState.value = value
        }

    var childMode: Boolean
        get() = childModeState.value
        set(value) {
            childModeState.value = value
        }

    var hasParentPin: Boolean
        get() = hasParentPinState.value
        set(value) {
            hasParentPinState.value = value
        }

    var parentDialog: Boolean
        get() = parentDialogState.value
        set(value) {
            parentDialogState.value = value
        }

    var parentError: String
        get() = parentErrorState.value
        set(value) {
            parentErrorState.value = value
        }

    var parentBusy: Boolean
        get() = parentBusyState.value
        set(value) {
            parentBusyState.value = value
        }

    var sleepDialog: Boolean
        get() = sleepDialogState.value
        set(value) {
            sleepDialogState.value = value
        }

    var playbackSettings: Boolean
        get() = playbackSettingsState.value
        set(value) {
            playbackSettingsState.value = value
        }

    var playbackSpeed: Float
        get() = playbackSpeedState.floatValue
        set(value) {
            playbackSpeedState.floatValue = value
        }

    var libraryBusy: Boolean
        get() = libraryBusyState.value
        set(value) {
            libraryBusyState.value = value
        }

    var sleepLabel: String
        get() = sleepLabelState.value
        set(value) {
            sleepLabelState.value = value
        }

    var cloudFavorites: List<Song>
        get() = cloudFavoritesState.value
        set(value) {
            cloudFavoritesState.value = value
        }

    var cloudPlaylists: List<CloudPlaylist>
        get() = cloudPlaylistsState.value
        set(value) {
            cloudPlaylistsState.value = value
        }

    var cloudLoading: Boolean
        get() = cloudLoadingState.value
        set(value) {
            cloudLoadingState.value = value
        }

    var cloudError: String
        get() = cloudErrorState.value
        set(value) {
            cloudErrorState.value = value
        }

    var selectedPlaylist: CloudPlaylist?
        get() = selectedPlaylistState.value
        set(value) {
            selectedPlaylistState.value = value
        }

    var playlistSongs: List<Song>
        get() = playlistSongsState.value
        set(value) {
            playlistSongsState.value = value
        }

    var playlistLoading: Boolean
        get() = playlistLoadingState.value
        set(value) {
            playlistLoadingState.value = value
        }

    var playlistError: String
        get() = playlistErrorState.value
        set(value) {
            playlistErrorState.value = value
        }

    var playlistNameDialog: Boolean
        get() = playlistNameDialogState.value
        set(value) {
            playlistNameDialogState.value = value
        }

    var playlistRename: CloudPlaylist?
        get() = playlistRenameState.value
        set(value) {
            playlistRenameState.value = value
        }

    var batchSongs: List<Song>?
        get() = batchSongsState.value
        set(value) {
            batchSongsState.value = value
        }

    var playlistPicker: List<Song>?
        get() = playlistPickerState.value
        set(value) {
            playlistPickerState.value = value
        }

    var searchHistory: List<String>
        get() = searchHistoryState.value
        set(value) {
            searchHistoryState.value = value
        }

    var searchSuggestions: List<String>
        get() = searchSuggestionsState.value
        set(value) {
            searchSuggestionsState.value = value
        }

    var recommendations: List<Song>
        get() = recommendationsState.value
        set(value) {
            recommendationsState.value = value
        }

    var recommendationsLoading: Boolean
        get() = recommendationsLoadingState.value
        set(value) {
            recommendationsLoadingState.value = value
        }

    var recommendationsError: String
        get() = recommendationsErrorState.value
        set(value) {
            recommendationsErrorState.value = value
        }

    init {
        // Runs on the main executor once the future settles. It stores the controller, attaches
        // MusicPlayerListener, and empties the player if child mode was already on. It also
        // re-applies a pending update block, because an earlier blockForUpdate call found a null
        // controller, and then pulls the initial player state through syncPlayer. Any failure,
        // including get() throwing, only posts a reconnect notice.
        controllerFuture.addListener({
            try {
                controller = controllerFuture.get()
                controller?.addListener(MusicPlayerListener(this))
                if (childMode) {
                    // Child mode starts with a paused, empty player.
                    controller?.pause()
                    controller?.clearMediaItems()
                }
                if (updatesBlocked) blockForUpdate()
                syncPlayer()
            } catch (error: Exception) {
                notice = "播放器连接失败，请重新打开应用"
            }
        }, ContextCompat.getMainExecutor(application))

        // Refreshes timer labels and the playback position while the ViewModel lives.
        viewModelScope.launch {
            // The loop lives as long as viewModelScope and runs on its main dispatcher. Every 400
            // ms it refreshes the sleep label, the quota and practice labels, and the playback
            // position, since position changes do not arrive as player events.
            while (isActive) {
                updateSleepLabel()
                updateListeningLabels()
                controller?.let {
                    position = it.currentPosition.coerceAtLeast(0)
                    duration = it.duration.coerceAtLeast(0)
                }
                delay(400)
            }
        }
        viewModelScope.launch {
            // The collector receives both the login flow and this launch's scope, so any work it
            // starts is cancelled together with the ViewModel.
            api.session.loggedIn.collect(AccountStateCollector(this@MusicViewModel, this))
        }
    }

    /**
     * Wraps account-bound work. It captures accountGeneration before launching and hands it to
     * launchAccountJob with the block. It registers the job so that cancelAccountActions can stop
     * it when the identity changes.
     */
    private fun launchAccount(block: suspend CoroutineScope.() -> Unit): Job {
        val generation = accountGeneration
        val job = viewModelScope.launch {
            // 账号身份已切换时不再执行旧动作
            launchAccountJob(this, generation, block)
        }
        accountActions.add(job)
        job.invokeOnCompletion { accountActions.remove(job) }
        return job
    }

    internal fun cancelAccountActions() {
        // Iterates over a copy because each job's completion handler removes it from the same set.
        // The explicit clear then drops any entries that have not finished yet.
        accountActions.toList().forEach(Job::cancel)
        accountActions.clear()
    }

    /**
     * Lowercasing with Locale.ROOT gives "Alice" and "alice" the same cache entry whatever the
     * device locale, so a case change at login cannot miss the cached profile.
     */
    private fun profileKey() = api.session.username.lowercase(Locale.ROOT)

    /**
     * Applies a profile JSON. A flag that is missing from the JSON reads as false, so a profile
     * without "child_enabled" means adult mode and one without "has_pin" means no parent PIN.
     */
    private fun applyProfile(profile: JSONObject) {
        val wasChild = childMode
        val enabled = profile.optBoolean("child_enabled")
        // The reset runs only when child mode actually flips, so re-applying the same profile
        // after a refresh keeps dialogs, search and the queue intact.
        if (enabled != wasChild) {
            // 身份切换时撤销所有可见跨页动作。
            batchSongs = null
            playlistPicker = null
            actionSong = null
            queueSheet = false
            settings = false
            playbackSettings = false
            toolsDialog = null
            feedbackSong = null
            cancelDownloadDialog = null
            playlistNameDialog = false
            parentDialog = false
            searchJob?.cancel()
            suggestionJob?.cancel()
            // Incrementing searchGeneration makes in-flight search pages ignore their results and
            // skip their finally cleanup, in addition to cancelling the job.
            searchGeneration++
            query = ""
            // Incremented before cancelAccountActions, so even a coroutine that has already passed
            // its last suspension point sees the new generation and drops its result.
            accountGeneration++
            cancelAccountActions()
            cloudJob?.cancel()
            categoriesJob?.cancel()
            categories = emptyList()
            recommendations = emptyList()
            recommendationsLoading = false
            controller?.pause()
            controller?.clearMediaItems()
            fullPlayer = false
            closeCategory()
            closePlaylist()
            tab = 0
            searchResults = emptyList()
            searched = ""
        }
        childMode = enabled
        hasParentPin = profile.optBoolean("has_pin")
        val array = profile.optJSONArray("allowed_track_ids")
        // A missing "allowed_track_ids" array gives an empty set. In child mode, resolve then
        // rejects every track and play's filter keeps nothing.
        allowedTrackIds =
            array?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }.orEmpty()
        // Adult-only lists are cleared only when entering or staying in child mode. Leaving child
        // mode relies on refreshProfile to refill them.
        if (enabled) {
            cloudFavorites = emptyList()
            cloudPlaylists = emptyList()
            recent = emptyList()
            searchHistory = emptyList()
            searchSuggestions = emptyList()
        }
        // The ledger receives the profile before the resume point is read, so resume() sees the
        // current child flag and policy.
        ledger.saveProfile(api.session.username, profile)
        val resume = ledger.resume(api.session.username, enabled)
        // In adult mode any resume point is offered. In child mode it is offered only if the track
        // at the saved index is in allowedTrackIds.
        resumeCandidate = resume?.takeIf { !enabled || it.songs[it.index].trackId in allowedTrackIds }
        profileReady = true
        // Fetches the listening quota in the background. The labels refresh whether the fetch
        // succeeds or fails.
        refreshListeningPolicy()
    }

    fun refreshProfile() {
        // Does nothing while logged out or while a profile fetch is already running.
        if (!api.session.loggedIn.value || profileJob?.isActive == true) return
        val cached = runCatching {
            profileCache.getString(profileKey(), null)?.let(::JSONObject)
        }.getOrNull()
        // The cached profile is applied only before the first successful load. Once profileReady
        // is true, the network result alone updates the state.
        if (cached != null && !profileReady) applyProfile(cached)
        // The generation is captured after the cached apply, because that apply may itself
        // increment accountGeneration by flipping child mode.
        val generation = accountGeneration
        // 磁盘缓存只用于首屏，不能阻止联网重新验证家长 PIN / 儿童模式。
        if (cached == null) profileReady = false
        // Without a cache, profileReady has just been set to false, which keeps play,
        // recommendations and cloud sync disabled until the network answers.
        profileError = ""
        profileJob = viewModelScope.launch {
            try {
                val profile = api.profile()
                // Drops the response if child mode flipped or the user logged out while the
                // request was in flight.
                if (generation != accountGeneration || !api.session.loggedIn.value) return@launch
                applyProfile(profile)
                profileCache.edit().putString(profileKey(), profile.toString()).apply()
                // Categories and recommendations load for every profile. History, cloud playlists
                // and search history load only for adults, because child mode has just cleared
                // them.
                refreshCategories(); refreshRecommendations()
                if (!childMode) { refresh(); refreshCloud(); refreshSearchHistory() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (generation != accountGeneration) return@launch
                if (cached != null) {
                    // 联网失败但有本机缓存时，沿用缓存的家庭设置。
                    profileReady = true
                    profileError = "网络不可用，沿用本机家庭设置"
                } else {
                    profileError = e.message ?: "无法获取账号设置，请重试"
                }
            }
        }
    }

    /**
     * Asks the server to flip child mode to the opposite of the current state, using the secret as
     * a parent PIN or, when usePassword is true, as the account password.
     */
    fun switchChild(secret: String, usePassword: Boolean = false) {
        // parentBusy blocks a second submission until the first finishes. It is reset in finally
        // whatever the outcome.
        if (parentBusy) return
        parentBusy = true
        parentError = ""
        viewModelScope.launch {
            try {
                val profile = api.childMode(!childMode, secret, usePassword)
                // The cache is written before applyProfile, so the next cold start shows the new
                // mode on its first screen.
                profileCache.edit().putString(profileKey(), profile.toString()).apply()
                applyProfile(profile)
                // The player is emptied again even when applyProfile found no change, so nothing
                // from the previous mode keeps playing.
                controller?.pause()
                controller?.clearMediaItems()
                parentDialog = false
                settings = false
                // Cancelling and nulling profileJob stops refreshProfile's isActive guard from
                // skipping the fresh fetch that follows.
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
        // "finish_current" wins over any deadline. A deadline of 0 or below means no timer is set.
        sleepLabel = when {
            timerPrefs.getBoolean("finish_current", false) -> "播完当前歌曲停止"
            // Minutes are rounded up by adding 1 after integer division. For example, 90 s
            // remaining gives 90000/60000 = 1, plus 1, so 2 minutes; an expired deadline shows 1
            // until the service clears it.
            deadline > 0 -> "剩余 ${((deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0) / 60000 + 1)} 分钟"
            else -> "未设置"
        }
    }

    /**
     * minutes follows the notice mapping: -1 stops after the current song, 0 cancels, and any
     * other value stops after that many minutes. The service owns the timer itself and is only
     * sent a command.
     */
    fun setSleep(minutes: Int) {
        val player = controller ?: run {
            notice = "播放器尚未连接，请稍后重试"
            return
        }
        player.sendCustomCommand(
            SessionCommand(PlaybackService.SLEEP_COMMAND, Bundle.EMPTY),
            Bundle().apply { putInt("minutes", minutes) }
        )
        sleepDialog = false
        notice = when (minutes) {
            -1 -> "播完当前歌曲后停止"
            0 -> "已取消定时关闭"
            else -> "将在 $minutes 分钟后停止播放"
        }
    }

    fun refreshCloud() {
        // Refuses to run in child mode or before the profile is ready, so adult cloud data is
        // never fetched for a child session.
        if (childMode || !profileReady) return
        cloudJob?.cancel()
        val generation = accountGeneration
        cloudLoading = true
        cloudError = ""
        cloudJob = viewModelScope.launch {
            try {
                val playlists = api.cloudPlaylists()
                // The favourites list is the songs of the playlist flagged favorite. With no such
                // playlist, cloudFavorites becomes empty.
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
                if (generation != accountGeneration) return@launch
                cloudError = e.message ?: "同步失败，请重试"
            } finally {
                // The loading flag is cleared only for the same account, so a stale job cannot
                // hide the spinner of a newer account's load.
                if (generation == accountGeneration) cloudLoading = false
            }
        }
    }

    fun favorite(song: Song) {
        if (childMode) return
        // Captured before any suspension, so the later local update reflects the list as it was
        // when the user tapped.
        val wasLocal = library.favorites.value.any { it.key == song.key }
        // A purely local file with no server track id can only be toggled in the local library, so
        // no network call is made.
        if (song.isLocal && song.trackId.isBlank()) {
            library.favorite(song)
            return
        }
        launchAccount {
            try {
                val resolved = resolve(song)
                if (resolved.trackId.isBlank()) throw Exception("请重新搜索这首歌后收藏")
                // The direction is derived from the cloud list: a song already in cloudFavorites
                // is removed, otherwise it is added.
                val add = cloudFavorites.none { it.key == song.key }
                api.favoriteTracks(listOf(resolved.trackId), add)
                // The local library is touched only for songs that were already in the local
                // favourites when the tap happened.
                if (wasLocal) library.favorite(song)
                refreshCloud()
                notice = if (add) "已收藏到云端" else "已取消收藏"
            } catch (e: Exception) {
                notice = e.message ?: "收藏失败，请重试"
            }
        }
    }

    /**
     * Delegates to the imported batchFavorite function. The import alias keeps that call from
     * resolving to this member.
     */
    fun batchFavorite(songs: List<Song>) {
        if (childMode) return
        launchAccount { favoriteBatch(songs) }
    }

    /**
     * Uses the aliased top-level batchDownload. Unlike favourites, it has no child-mode guard
     * here.
     */
    fun batchDownload(songs: List<Song>) {
        launchAccount { downloadBatch(songs) }
    }

    fun openPlaylist(playlist: CloudPlaylist) {
        // 儿童模式下不打开云端歌单。
        if (childMode) return
        // Pre-incrementing the counter means each open gets a unique value, and any earlier load's
        // checks fail from this point on.
        val generation = ++playlistGeneration
        playlistJob?.cancel()
        selectedPlaylist = playlist
        playlistSongs = emptyList()
        playlistError = ""
        playlistLoading = true
        playlistJob = viewModelScope.launch {
            try {
                val detail = api.cloudPlaylist(playlist.id)
                // The server's detail replaces the tapped playlist object, provided this is still
                // the latest open and child mode has not started.
                if (generation == playlistGeneration && !childMode) {
                    selectedPlaylist = detail.first
                    playlistSongs = detail.second
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation == playlistGeneration) playlistError = error.message ?: "歌单加载失败"
            } finally {
                if (generation == playlistGeneration) playlistLoading = false
            }
        }
    }

    fun closePlaylist() {
        // 递增代号让晚到的成功/失败都不能覆盖关闭后的状态。
        playlistGeneration++
        playlistJob?.cancel()
        // Clearing state after the counter bump and the cancel means even a load that resumes
        // later leaves these values alone.
        selectedPlaylist = null
        playlistSongs = emptyList()
        playlistLoading = false
    }

    /**
     * Creates a playlist when playlistRename is null; otherwise it renames the playlist being
     * edited.
     */
    fun savePlaylistName(name: String) {
        launchAccount {
            try {
                val editing = playlistRename
                if (editing == null) api.createPlaylist(name) else api.editPlaylist(editing, name)
                if (selectedPlaylist?.id == editing?.id && editing != null) {
                    // Mirrors the edit locally so the open view shows the new name at once. For
                    // example, revision 4 becomes 5 while refreshCloud reloads the list.
                    selectedPlaylist = editing.copy(name = name, revision = editing.revision + 1)
                }
                playlistNameDialog = false
                playlistRename = null
                refreshCloud()
                notice = "歌单已保存"
            } catch (error: Exception) {
                notice = error.message ?: "保存失败"
            }
        }
    }

    fun deletePlaylist(playlist: CloudPlaylist) {
        launchAccount {
            try {
                // Deletion goes through editPlaylist with an empty name and the delete flag set.
                // The open view is then closed before the list refreshes.
                api.editPlaylist(playlist, "", true)
                closePlaylist()
                refreshCloud()
                notice = "歌单已删除"
            } catch (error: Exception) {
                notice = error.message ?: "删除失败"
            }
        }
    }

    fun addToPlaylist(playlist: CloudPlaylist, songs: List<Song>) {
        // The (songs, playlist) argument order selects a different addToPlaylist, not this member,
        // so the call does not recurse.
        launchAccount { addToPlaylist(songs, playlist) }
    }

    fun removeFromPlaylist(song: Song) {
        // Works only while a playlist is open. Afterwards, openPlaylist reloads that playlist's
        // songs from the server.
        val playlist = selectedPlaylist ?: return
        launchAccount {
            try {
                api.playlistTracks(playlist.id, listOf(song.trackId), true)
                actionSong = null
                openPlaylist(playlist)
                refreshCloud()
                notice = "已从歌单移除"
            } catch (error: Exception) {
                notice = error.message ?: "移除失败"
            }
        }
    }

    fun importLegacyFavorites() {
        launchAccount {
            try {
                var imported = 0
                // 每批 20 首分批导入；未匹配的收藏不会删除。
                val remoteFavorites = library.favorites.value.filter { !it.isLocal }
                // Favourites are sent in chunks of 20; for example, 45 give chunks of 20, 20 and
                // 5. matched_indexes are positions within the current chunk, and each match is
                // passed to library.favorite and counted.
                for (chunk in remoteFavorites.chunked(20)) {
                    val result = api.importFavorites(chunk)
                    val indexes = result.getJSONArray("matched_indexes")
                    for (position in 0 until indexes.length()) {
                        library.favorite(chunk[indexes.getInt(position)])
                        imported++
                    }
                }
                refreshCloud()
                notice = "已导入 $imported 首，未匹配的收藏仍保留在本机"
            } catch (error: Exception) {
                notice = error.message ?: "导入失败，原收藏已保留"
            }
        }
    }

    fun refreshSearchHistory() {
        if (childMode) return
        val generation = accountGeneration
        viewModelScope.launch {
            // Failures are silently ignored, and a result that arrives after an account switch or
            // in child mode is dropped.
            try { val history = api.searchHistory()
                if (generation != accountGeneration || childMode) return@launch
                searchHistory = history } catch (e: Exception) { }
        }
    }

    fun clearSearchHistory() {
        launchAccount {
            // The local list is cleared only after the server call succeeds.
            try { api.clearSearchHistory(); searchHistory = emptyList(); notice = "搜索历史已清空" }
            catch (e: Exception) { notice = e.message ?: "清空失败" }
        }
    }

    // 300ms 防抖；结果返回时若查询已变化、账号已切换或处于儿童模式则丢弃。
    fun updateQuery(text: String) {
        // query updates on every keystroke, and the previous suggestion request is cancelled
        // before the blank or child-mode check, so stale suggestions always disappear.
        query = text
        suggestionJob?.cancel()
        searchSuggestions = emptyList()
        if (childMode || text.isBlank()) return
        val generation = accountGeneration
        suggestionJob = viewModelScope.launch {
            // The 300 ms delay is where debouncing happens: the next keystroke cancels this job
            // before it sends a request. The query == text check discards a response for text the
            // user has since changed.
            try { delay(300); val suggestions = api.suggestions(text)
                if (generation == accountGeneration && query == text && !childMode) searchSuggestions = suggestions
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { }
        }
    }

    fun refreshRecommendations(shuffle: Boolean = false) {
        // Calls made before the profile is ready or during a running load are ignored, so only one
        // recommendations request runs at a time.
        if (!profileReady || recommendationsLoading) return
        val generation = accountGeneration
        recommendationsLoading = true
        recommendationsError = ""
        viewModelScope.launch {
            try {
                // A shuffle request sends the current time as a nonce so each press differs. A
                // normal load sends an empty nonce.
                val nonce = if (shuffle) System.currentTimeMillis().toString() else ""
                val items = api.recommendations(nonce)
                if (generation == accountGeneration) recommendations = items
            } catch (e: Exception) { recommendationsError = e.message ?: "推荐暂不可用" }
            finally { if (generation == accountGeneration) recommendationsLoading = false }
        }
    }

    fun refreshCategories() {
        if (!api.session.loggedIn.value || categoriesJob?.isActive == true) return
        categoriesLoading = true
        categoriesError = ""
        categoriesJob = viewModelScope.launch {
            try {
                val fetched = api.categories()
                // A result that arrives after logout is not stored, so the categories list stays
                // as logout left it.
                if (api.session.loggedIn.value) categories = fetched
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                categoriesError = error.message ?: "分类暂时无法加载"
            } finally {
                categoriesLoading = false
            }
        }
    }

    fun openCategory(category: MusicCategory) {
        // Same stale-result scheme as playlists. Opening a category also switches to tab 0, where
        // it is shown.
        val generation = ++categoryGeneration
        categoryJob?.cancel()
        selectedCategory = category
        categorySongs = emptyList()
        categoryError = ""
        categoryLoading = true
        tab = 0
        categoryJob = viewModelScope.launch {
            try {
                val (detail, fetchedSongs) = api.category(category.id)
                if (generation == categoryGeneration && api.session.loggedIn.value) {
                    selectedCategory = detail
                    categorySongs = fetchedSongs
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                if (generation == categoryGeneration) categoryError = error.message ?: "歌单暂时无法加载"
            } finally {
                if (generation == categoryGeneration) categoryLoading = false
            }
        }
    }

    fun closeCategory() {
        // Clears the error as well, unlike closePlaylist, so reopening a category starts without
        // an old message.
        categoryGeneration++
        categoryJob?.cancel()
        selectedCategory = null
        categorySongs = emptyList()
        categoryLoading = false
        categoryError = ""
    }

    // ================ 播放器 ================

    /** 把播放器当前态拉进 Compose 状态 */
    internal fun syncPlayer() {
        // Pulls the full controller state into Compose state. It is called from the init listener
        // when the controller connects, and does nothing until then.
        val c = controller ?: return
        isPlaying = c.isPlaying
        buffering = c.playbackState == Player.STATE_BUFFERING
        playbackSpeed = c.playbackParameters.speed
        shuffle = c.shuffleModeEnabled
        repeatMode = c.repeatMode
        // Songs travel in the "song" extra as JSON. A missing or unparsable extra yields null,
        // just as an empty player does.
        val newCurrent = c.currentMediaItem?.mediaMetadata?.extras
            ?.getString("song")?.let { runCatching { Song.from(JSONObject(it)) }.getOrNull() }
        // Lyrics reload only when the song identity changes. When the player empties, the resume
        // offer is recomputed with the same child-mode filter that applyProfile uses.
        if (newCurrent != current) { current = newCurrent; loadLyrics(newCurrent)
            if (newCurrent == null) resumeCandidate = (
                ledger.resume(api.session.username, childMode)?.takeIf { !childMode || it.songs[it.index].trackId in allowedTrackIds }
            )
        }
        // The queue is rebuilt from every media item. Items without a parsable "song" extra are
        // left out of the list.
        queue = (0 until c.mediaItemCount).mapNotNull {
            c.getMediaItemAt(it).mediaMetadata.extras?.getString("song")
                ?.let { raw -> runCatching { Song.from(JSONObject(raw)) }.getOrNull() }
        }
        position = c.currentPosition.coerceAtLeast(0)
        duration = c.duration.coerceAtLeast(0)
    }

    // ================ 登录 ================
    fun login(username: String, password: String) {
        // The username is trimmed but the password is sent as typed. The session's loggedIn flow
        // observed in init reports success, so this method handles only failures.
        if (loginBusy) return
        loginBusy = true; loginError = ""
        viewModelScope.launch {
            try {
                api.login(username.trim(), password)
            }
            catch (exception: Exception) {
                loginError = exception.message ?: "连接失败，请重试"
            }
            finally { loginBusy = false }
        }
    }

    fun logout() {

        // The player is emptied before logging out, and logout errors are ignored, so the local UI
        // resets whether or not the server call succeeds.
        viewModelScope.launch {

            controller?.pause()

            controller?.clearMediaItems()

            runCatching { api.logout() }

            settings = false

            playbackSettings = false

            tab = 0

            fullPlayer = false

        }

    }

    fun refresh() {

        // A second refresh while one is running is ignored.
        if (historyLoading) return

        historyLoading = true

        viewModelScope.launch {

            try {

                // Fetches up to 100 activity entries of every kind. recent keeps only "play"
                // entries, deduplicated by key so each song's first occurrence is kept.
                val page = api.history("all", 100)

                activityHistory = page.items

                recent = page.items.filter { it.kind == "play" }.map { it.song }.distinctBy { it.key }

                playCount = page.playCount

                historyError = ""

            } catch (error: Exception) {

                historyError = error.message ?: "暂时无法获取记录"

            } finally {

                historyLoading = false

            }

        }

    }

    fun search(text: String = query) {

        // Child mode blocks free search with a notice before any state changes.
        if (childMode) { notice = "儿童模式仅提供儿歌歌单"; return }

        val newQuery = text.trim()

        if (newQuery.isBlank()) return

        // Pending suggestions are cancelled and the open category closed, so the results on tab 1
        // are what the user sees.
        suggestionJob?.cancel(); searchSuggestions = emptyList(); closeCategory()

        // The new generation is taken before the old job is cancelled, so the cancelled job's
        // finally block sees a mismatch and leaves the flags alone.
        val generation = ++searchGeneration

        query = newQuery

        searched = newQuery

        tab = 1

        searchJob?.cancel()

        searchResults = emptyList()

        searching = true

        loadingMore = false

        searchError = ""

        searchNextPage = null

        searchIncomplete = false

        searchCapped = false

        // The reset above guarantees that page 1 starts with empty results and no paging or
        // incomplete flags.
        requestSearchPage(newQuery, 1, generation)

    }

    fun loadMoreSearch() {

        // Runs only when a next page is known and no request is in flight.
        val page = searchNextPage ?: return

        if (searching || loadingMore) return

        loadingMore = true

        searchError = ""

        // Reuses the current generation and searched text so the new page appends to the same
        // results. A new search invalidates it.
        requestSearchPage(searched, page, searchGeneration)

    }

    private fun requestSearchPage(keyword: String, page: Int, generation: Int) {

        // Results of a search that a newer one has replaced are ignored.
        searchJob = viewModelScope.launch {

            // Songs arrive through the callback as each batch loads, so results appear before the
            // request finishes. The callback switches to Main before touching Compose state.
            try {

                val response = api.search(keyword, page) { loaded -> withContext(Dispatchers.Main) {

                    if (generation == searchGeneration) {

                        // Appends and then deduplicates by key, keeping the earlier entry. For
                        // example, [A, B] plus a batch of [B, C] gives [A, B, C].
                        searchResults = (searchResults + loaded).distinctBy { it.key }

                    }

                } }

                if (generation == searchGeneration) {

                    // A null nextPage ends paging. incomplete and capped come straight from the
                    // response, and an incomplete page also shows a retry message.
                    searchNextPage = response.nextPage; searchIncomplete = response.incomplete; searchCapped = response.capped

                    if (response.incomplete) searchError = "本页搜索暂未完成，已保留找到的歌曲，可点击重试。"

                }

            } catch (error: CancellationException) {

                throw error

            } catch (error: Exception) {

                if (generation == searchGeneration) {

                    // On failure, the failed page number becomes searchNextPage, so the next
                    // loadMoreSearch call retries that same page.
                    searchNextPage = page; searchIncomplete = true; searchError = error.message ?: "搜索失败，请重试本页"

                }

            } finally {

                // The busy flags clear, and search history refreshes, only for the latest search,
                // so the newest query shows up in history.
                if (generation == searchGeneration) { searching = false; loadingMore = false; refreshSearchHistory() }

            }

        }

    }

    /**
     * The checks run in order: availability, then the child allowlist, then a shortcut that
     * returns local or already-tokened songs unchanged. Only songs without a token trigger a
     * network search.
     */
    internal suspend fun resolve(song: Song): Song {

        if (song.availability != "active") throw Exception("这首歌暂不可用")

        if (childMode && song.trackId !in allowedTrackIds) throw Exception("儿童模式仅可播放儿歌歌单中的曲目")

        if (song.isLocal || song.token.isNotBlank()) return song

        val candidates = ArrayList<Song>(); api.search("${song.title} ${song.artist}") { loaded -> candidates.add(loaded) }

        // Prefers a case-insensitive title match whose artist contains, or is contained in, the
        // wanted artist. For example, "Jay" matches "Jay Chou". A blank artist accepts the first
        // title match. Otherwise it falls back to the first title match, and fails if there is
        // none.
        return candidates.firstOrNull { it.title.equals(song.title, true) && (song.artist.isBlank() || it.artist.contains(song.artist, true) || song.artist.contains(it.artist, true)) }

            ?: candidates.firstOrNull { it.title.equals(song.title, true) }

            ?: throw Exception("暂时找不到这首歌，请重新搜索")

    }

    // Starting playback, adding to the queue, queue and transport controls, and removing
    // locally downloaded files.
    fun play(song: Song, playlist: List<Song> = listOf(song), showPlayer: Boolean = false) {
        // resolving doubles as a re-entry guard, so a second tap during resolution is ignored.
        if (resolving || updatesBlocked || !profileReady || !allowListening()) return
        playJob = viewModelScope.launch {
            resolving = true; try {
                // The cover is fetched before any MediaItem is built, because mediaItem embeds
                // artwork only when api.coverFile exists.
                val resolved = resolve(song); api.cover(resolved)
                // The update block is rechecked after suspension, because it may have been set
                // while resolving.
                if (updatesBlocked) return@launch
                val ready = controller ?: throw Exception("播放器正在连接，请稍后重试")
                // A song that needed a search queues alone. Otherwise the playlist is filtered to
                // active, allowed and playable entries, and the resolved song alone is used if
                // nothing survives.
                val visible = when {
                    song.token.isBlank() && !song.isLocal -> listOf(resolved)
                    else -> playlist
                    .filter { it.availability == "active" && (!childMode || allowedTrackIds.contains(it.trackId)) && (it.token.isNotBlank() || it.isLocal) }
                    .ifEmpty { listOf(resolved) }
                }
                // For example, with a filtered list [X, Y, Z] and resolved key Y, playback starts
                // at index 1. A missing key falls back to index 0.
                val startIndex = visible.indexOfFirst { it.key == resolved.key }.coerceAtLeast(0)
                ready.setMediaItems(visible.map(::mediaItem), startIndex, 0L); ready.prepare(); ready.play()
                if (showPlayer) fullPlayer = true
            } catch (e: Exception) {
                notice = e.message ?: "暂时无法播放"
            } finally {
                resolving = false
            }
        }
    }

    private fun mediaItem(song: Song): MediaItem {
        // The extras carry the song JSON that syncPlayer and matchesLocalUri parse, the stream
        // token (blank for local files) and the owning username.
        val extras = Bundle().apply {
            putString("song", song.json().toString()); putString("token", if (song.isLocal) "" else song.token)
            putString("owner", api.session.username)
        }
        val metadata = MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist)
            .setAlbumTitle(song.album).setExtras(extras)
        val cover = api.coverFile(song)
        // The cover bytes are embedded directly in the metadata when the file exists; otherwise
        // the item has no artwork.
        if (cover.exists()) metadata.setArtworkData(cover.readBytes(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        // The media id is the song key. Local songs play from their content URI, and remote songs
        // from the stream endpoint with the token appended.
        return MediaItem.Builder()
            .setMediaId(song.key)
            .setUri(if (song.isLocal) song.localUri else "https://media.player.example/api/stream/${song.token}")
            .setMediaMetadata(metadata.build())
            .build()
    }

    fun isAllowedForKids(song: Song) = song.trackId in allowedTrackIds

    fun enqueue(song: Song, next: Boolean = false) {
        launchAccount {
            try {
                val resolved = resolve(song)
                val ready = controller ?: throw Exception("播放器尚未连接")
                // "Next" inserts after the current item. For example, with 5 items and current
                // index 4 it inserts at 5, the end. On an empty player, and when next is false, it
                // appends at mediaItemCount.
                val index = if (next && ready.mediaItemCount > 0) (ready.currentMediaItemIndex + 1).coerceAtMost(ready.mediaItemCount) else ready.mediaItemCount
                ready.addMediaItem(index, mediaItem(resolved))
                // An idle player is prepared so the new item can start without a separate prepare
                // call.
                if (ready.playbackState == Player.STATE_IDLE) ready.prepare()
                actionSong = null
                notice = if (next) "已设为下一首" else "已加入播放队列"
            } catch (e: Exception) {
                notice = e.message ?: "暂时无法加入队列"
            }
        }
    }

    fun removeQueue(index: Int) {
        val ready = controller ?: return
        // Indices outside the current item range are ignored.
        if (index in 0 until ready.mediaItemCount) ready.removeMediaItem(index)
    }

    fun clearQueue() {
        controller?.pause(); controller?.clearMediaItems(); queueSheet = false; notice = "播放队列已清空"
    }

    fun toggle() {
        // Pausing is always allowed. Starting checks the update block and, in child mode, the
        // remaining quota.
        if (updatesBlocked || (!isPlaying && !allowListening())) return
        val ready = controller ?: return
        if (ready.isPlaying) ready.pause()
        else {
            // An ended playlist restarts from 0, and an idle player is prepared, before play.
            if (ready.playbackState == Player.STATE_ENDED) ready.seekTo(0)
            if (ready.playbackState == Player.STATE_IDLE) ready.prepare()
            ready.play()
        }
    }

    fun pause() { controller?.pause() }

    fun blockForUpdate() {
        updatesBlocked = true
        playJob?.cancel()
        // Stops and clears the player as well as pausing it, and cancels a play that is still
        // resolving.
        controller?.run { pause(); stop(); clearMediaItems() }
    }

    fun allowAfterUpdate() { updatesBlocked = false }

    fun next() {
        // On the last item, this restarts the current song instead of stopping.
        controller?.run { if (hasNextMediaItem()) seekToNextMediaItem() else seekTo(0) }
    }

    fun previous() {
        // Past 3 s, or on the first item, this restarts the current song. For example, at 5 s it
        // restarts, while at 2 s with an earlier item it goes back one.
        controller?.run { if (currentPosition > 3_000 || !hasPreviousMediaItem()) seekTo(0) else seekToPreviousMediaItem() }
    }

    fun seek(value: Long) {
        val ready = controller ?: return
        // The target is clamped to the known duration. While the duration is still 0, every seek
        // goes to 0.
        ready.seekTo(value.coerceIn(0, duration.coerceAtLeast(0)))
    }

    fun changePlaybackSpeed(speed: Float) {
        // Any speed outside the five listed values is silently ignored.
        if (speed !in listOf(0.75f, 1f, 1.25f, 1.5f, 2f)) return
        controller?.setPlaybackSpeed(speed)
    }

    fun setPlaybackMode(mode: Int) {
        val ready = controller ?: return
        // Mode 3 enables shuffle with repeat off, 1 repeats all and 2 repeats one. Any other value
        // turns both shuffle and repeat off.
        ready.shuffleModeEnabled = mode == 3
        ready.repeatMode = when (mode) { 1 -> Player.REPEAT_MODE_ALL; 2 -> Player.REPEAT_MODE_ONE; else -> Player.REPEAT_MODE_OFF }
    }

    private fun removeLocalFromQueue(uri: String) {
        if (uri.isBlank()) return
        val ready = controller ?: return
        // The player pauses first if the current item is the file being removed.
        if (ready.currentMediaItemIndex in 0 until ready.mediaItemCount && ready.matchesLocalUri(uri, ready.currentMediaItemIndex)) ready.pause()
        // Removal walks from the end so that removing an item does not shift the indices still to
        // be checked.
        for (index in ready.mediaItemCount - 1 downTo 0) {
            if (ready.matchesLocalUri(uri, index)) ready.removeMediaItem(index)
        }
    }

    private fun Player.matchesLocalUri(uri: String, index: Int): Boolean {
        // Items with a missing or unparsable "song" extra never match.
        val json = getMediaItemAt(index).mediaMetadata.extras?.getString("song") ?: return false
        return runCatching { Song.from(JSONObject(json)).localUri == uri }.getOrDefault(false)
    }

    fun removeLocalDownload(row: SavedDownload) {
        // libraryBusy allows only one removal at a time, and the finally block always clears it.
        if (childMode || libraryBusy) return
        libraryBusy = true
        viewModelScope.launch {
            try {
                if (current?.localUri == row.song.localUri) controller?.pause()
                // The queue is cleaned only when the library confirms removal, so a failed delete
                // leaves the queue intact.
                if (library.removeDownload(row.id)) {
                    removeLocalFromQueue(row.song.localUri)
                    notice = "已删除手机文件，云端收藏保留"
                } else {
                    notice = "文件暂未移除，请稍后再试"
                }
            } finally {
                libraryBusy = false
            }
        }
    }

    fun forgetLocalSong(song: Song) {
        if (childMode) return
        // Queue entries are removed before the library forgets the import, and the file itself
        // stays on the device.
        removeLocalFromQueue(song.localUri)
        library.forgetImported(song.localUri)
        notice = "已移出列表，原文件保留"
    }

    fun clearProblemDownloads() {
        if (childMode) return
        notice = "已清理 ${library.clearProblemRecords()} 条待处理记录"
    }

    fun retryProblemDownloads() {
        // Retries require adult mode, a ready profile and an active login, and they share the
        // libraryBusy flag with removals.
        if (childMode || libraryBusy || !profileReady || !api.session.loggedIn.value) return
        libraryBusy = true
        launchAccount { retryProblemDownloads(this) }
            .invokeOnCompletion { libraryBusy = false }
    }

    private fun retryProblemDownloads(scope: CoroutineScope) {
        // Each retryable row resolves and downloads in its own coroutine. A failure in one row is
        // swallowed and does not stop the others.
        library.downloads.value.filter(library::canRetry).forEach { row ->
            scope.launch { runCatching { library.download(resolve(row.song)) } }
        }
    }

    fun toggleShuffle() {
        controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    }

    fun toggleRepeat() {
        controller?.let {
            // Cycles through off, all and one, then back to off.
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    fun queuePlay(index: Int) {
        // Jumps to the item's default position. In child mode it does nothing once the quota is
        // used up.
        if (allowListening()) {
            controller?.seekToDefaultPosition(index)
            controller?.play()
        }
    }

    private fun loadLyrics(song: Song?) {
        // The previous lyric job is cancelled, so a late lyric for the old song cannot overwrite
        // the new one.
        lyricJob?.cancel()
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
                // An unfinished, managed download of the same song is resumed rather than added
                // again.
                val existing = library.downloads.value.firstOrNull {
                    it.song.key == song.key && it.managed && it.state != "已下载"
                }
                if (existing != null) {
                    library.resumeManaged(existing.id)
                    notice = "已继续准备下载"
                } else {
                    // If a record for this song has managerId 0, the token and local URI are
                    // cleared, so resolve searches for fresh playback details.
                    val withoutStaleIdentity = if (library.downloads.value.any {
                            it.song.key == song.key && it.managerId == 0L
                        }) song.copy(token = "", localUri = "") else song
                    val ready = resolve(withoutStaleIdentity)
                    // A false result from library.download means the song is already in the list.
                    notice = if (library.download(ready)) "已加入下载，可在音乐库查看"
                        else "这首歌已在下载列表中"
                }
            } catch (e: Exception) {
                notice = e.message ?: "暂时无法下载"
            }
        }
    }

    private fun updateListeningLabels() {
        // Called by the 400 ms loop, so the quota and repeat-practice labels always reflect what
        // the ledger and the practice preferences currently hold.
        val quota = ledger.quota(api.session.username)
        quotaMinutes = quota.minutes
        quotaUsed = quota.used
        quotaRemaining = quota.remaining
        practiceRemaining = getApplication<Application>()
            .getSharedPreferences("repeat_practice", Context.MODE_PRIVATE)
            .getInt("remaining", 0)
        practiceCompleted = getApplication<Application>()
            .getSharedPreferences("repeat_practice", Context.MODE_PRIVATE).getBoolean("completed", false)
    }

    fun refreshListeningPolicy() {
        val username = api.session.username
        viewModelScope.launch {
            try {
                val policy = api.listeningPolicy()
                // The policy is stored only if the same user is still signed in. A failed fetch
                // still refreshes the labels from the ledger's stored values.
                if (api.session.username == username) {
                    ledger.updatePolicy(username, policy)
                    updateListeningLabels()
                }
            } catch (e: Exception) {
                updateListeningLabels()
            }
        }
    }

    private fun allowListening(): Boolean {
        if (!childMode) return true
        val remaining = ledger.quota(api.session.username).remaining
        // Only an exact 0 blocks play. A null remaining means no limit applies, and the parent
        // dialog opens so an adult can unlock.
        if (remaining != null && remaining == 0) {
            notice = "今日儿歌额度已用完，请家长解锁"
            parentError = ""
            parentDialog = true
            return false
        }
        return true
    }

    fun openTools(kind: String) {
        // In child mode, stats and feedbacks are refused, while any other kind opens without
        // loading.
        if (childMode && kind in listOf("stats", "feedbacks")) return
        toolsDialog = kind
        toolsError = ""
        if (kind in listOf("stats", "feedbacks")) loadTools(kind)
    }

    fun loadTools(kind: String = toolsDialog.orEmpty()) {
        // toolsBusy, shared with saving the quota and submitting feedback, lets only one tools
        // request run at a time.
        if (toolsBusy) return
        toolsBusy = true
        toolsError = ""
        val username = api.session.username
        // The username is captured now, so the suspend overload can ignore results that arrive for
        // a different user.
        viewModelScope.launch { loadTools(kind, username) }
    }

    fun saveDailyQuota(minutes: Int, secret: String, password: Boolean) {
        if (toolsBusy) return
        toolsBusy = true
        toolsError = ""
        val username = api.session.username
        viewModelScope.launch {
            try {
                val policy = api.saveListeningPolicy(minutes, secret, password)
                // The dialog closes and labels refresh only if the same user is still signed in.
                // Errors keep the dialog open with toolsError set.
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
        // Starting practice requires child mode, a current song and remaining quota. A count of 0
        // cancels practice without those checks.
        if (count > 0 && (!childMode || current == null || !allowListening())) return
        val command = SessionCommand(PlaybackService.PRACTICE_COMMAND, Bundle.EMPTY)
        val result = player.sendCustomCommand(command, Bundle().apply { putInt("count", count) })
        // The result is read on the main executor, and any failure of get() is swallowed. A
        // success closes the tools dialog and reports the count.
        result.addListener({ runCatching {
            notice = if (result.get().resultCode == SessionResult.RESULT_SUCCESS) {
                toolsDialog = null
                if (count == 0) "已取消重复练习" else "当前儿歌将播放 $count 遍"
            } else "请先选择一首可播放的儿歌"
        } }, ContextCompat.getMainExecutor(getApplication()))
    }

    fun changeLyricSize(value: Float) {
        // The value is clamped before it is stored, so the preference never holds a value outside
        // the 18–30 range.
        lyricFontSize = value.coerceIn(18f, 30f)
        readingPrefs.edit().putFloat("font_size", lyricFontSize).apply()
    }

    fun importLyric(song: Song, text: String) {
        viewModelScope.launch {
            try {
                // The file is written on the IO dispatcher. If the song is playing, its lyrics
                // reload at once.
                withContext(Dispatchers.IO) { saveImportedLyric(song, text) }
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
                // Reading the text happens on IO, and any read failure, such as a file that is too
                // large, becomes a notice. Saving is then delegated to importLyric.
                val text = withContext(Dispatchers.IO) {
                    readLyricText(uri)
                }
                importLyric(song, text)
            } catch (e: Exception) {
                notice = "请选择 2 MB 以内的歌词文本文件"
            }
        }
    }

    fun submitFeedback(song: Song, issue: String, text: String, event: String) {
        // Refused in child mode and while another tools request is running. A success clears
        // feedbackSong, which closes its dialog.
        if (childMode || toolsBusy) return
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
        // Uses the same guards as play, and resolving blocks a second resume while one is running.
        if (resolving || !profileReady || !api.session.loggedIn.value || updatesBlocked || !allowListening()) return
        val resume = resumeCandidate ?: return
        resolving = true
        launchAccount {
            try {
                // A failed lookup is not fatal; the queue is rebuilt without resolved tracks
                val resolved = try {
                    // Only distinct, non-blank ids of remote songs are sent. A failed lookup
                    // yields an empty list, so only local files can survive the rebuild.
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
                // The saved index refers to the original list, so the target is found in the
                // rebuilt list by local URI or track id. For example, saved [A (file gone), B, C]
                // at index 2 rebuilds as [B, C], and C is found at index 1.
                val target = resume.songs[resume.index]
                val index = rebuilt.indexOfFirst { if (target.isLocal) it.localUri == target.localUri else it.trackId == target.trackId }
                if (index < 0) throw Exception(
                    if (target.isLocal) "上次的本地文件已移除" else "这首歌需要联网重新准备，请稍后继续"
                )
                // Listening permission and the update block are checked again because they may
                // have changed while the lookup and rebuild were suspended.
                if (updatesBlocked || !allowListening()) return@launchAccount
                val player = controller ?: throw Exception("播放器正在连接，请稍后继续")
                // Playback starts at the saved position within the target song, not at its
                // beginning.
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

    /**
     * A local song is kept only if its URI still opens. Remote songs are replaced by their freshly
     * resolved copies, and unresolved ones are dropped.
     */
    private fun rebuildResume(resume: ResumeState, context: Context, resolved: List<Song>) = resume.songs.mapNotNull { song ->
        if (song.isLocal) song.takeIf { runCatching { context.contentResolver.openInputStream(Uri.parse(it.localUri))?.use { true } }.getOrNull() == true }
        else resolved.firstOrNull { it.trackId == song.trackId }
    }

    override fun onCleared() {
        // Releasing the future cancels a pending connection or releases the connected controller,
        // so the session binding does not outlive the ViewModel.
        MediaController.releaseFuture(controllerFuture)
        super.onCleared()
    }
}
