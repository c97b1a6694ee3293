package cn.velvofen.lsmusic

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var ledger: ListeningLedger
    private lateinit var myFeedbacksState: MutableState<List<JSONObject>>
    private lateinit var feedbackSongState: MutableState<Song?>
    private lateinit var cancelDownloadDialogState: MutableState<SavedDownload?>
    private lateinit var quotaMinutesState: MutableIntState
    private lateinit var quotaUsedState: MutableIntState
    private lateinit var quotaRemainingState: MutableState<Int?>
    private lateinit var practiceRemainingState: MutableIntState
    private lateinit var practiceCompletedState: MutableState<Boolean>
    private lateinit var lyricFontSizeState: MutableFloatState
    private lateinit var profileReadyState: MutableState<Boolean>
    private lateinit var profileErrorState: MutableState<String>
    private lateinit var childModeState: MutableState<Boolean>
    private lateinit var hasParentPinState: MutableState<Boolean>
    internal lateinit var allowedKids: Set<String>
    private lateinit var parentDialogState: MutableState<Boolean>
    private lateinit var parentErrorState: MutableState<String>
    private lateinit var parentBusyState: MutableState<Boolean>
    private lateinit var sleepDialogState: MutableState<Boolean>
    private lateinit var playbackSettingsState: MutableState<Boolean>
    private lateinit var playbackSpeedState: MutableFloatState
    private lateinit var libraryBusyState: MutableState<Boolean>
    private lateinit var sleepLabelState: MutableState<String>
    private lateinit var cloudFavoritesState: MutableState<List<Song>>
    private lateinit var cloudPlaylistsState: MutableState<List<CloudPlaylist>>
    private lateinit var cloudLoadingState: MutableState<Boolean>
    private lateinit var cloudErrorState: MutableState<String>
    private lateinit var selectedPlaylistState: MutableState<CloudPlaylist?>
    private lateinit var playlistSongsState: MutableState<List<Song>>
    private lateinit var playlistLoadingState: MutableState<Boolean>
    private lateinit var playlistErrorState: MutableState<String>
    private lateinit var playlistNameDialogState: MutableState<Boolean>
    private lateinit var playlistRenameState: MutableState<CloudPlaylist?>
    private lateinit var batchSongsState: MutableState<List<Song>?>
    private lateinit var playlistPickerState: MutableState<List<Song>?>
    internal var controller: MediaController? = null
    private lateinit var searchHistoryState: MutableState<List<String>>
    private lateinit var searchSuggestionsState: MutableState<List<String>>
    private lateinit var recommendationsState: MutableState<List<Song>>
    private lateinit var recommendationsLoadingState: MutableState<Boolean>
    private lateinit var recommendationsErrorState: MutableState<String>
    internal var suggestionJob: Job? = null
    /**
     * Bumped whenever the child-mode identity flips. Launched work compares the value it captured
     * against this one and drops its results when they differ.
     */
    private var accountGeneration = 0
    private lateinit var accountActions: MutableSet<Job>
    private lateinit var profileCache: SharedPreferences
    private lateinit var api: NativeApi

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

    internal var searchJob: Job? = null
    private var searchGeneration = 0
    internal var categoriesJob: Job? = null
    internal var cloudJob: Job? = null
    internal var profileJob: Job? = null

    /**
     * Runs an account-bound action. The generation is captured at call time, so if the account
     * generation changes before the coroutine starts, the block is skipped entirely. The job stays
     * in accountActions until it completes, so cancelAccountActions can reach it.
     */
    private fun launchAccount(block: suspend CoroutineScope.() -> Unit): Job {
        val generation = accountGeneration
        val job = viewModelScope.launch {
            // 账号身份已切换时不再执行旧动作
            if (generation == accountGeneration) block()
        }
        accountActions.add(job)
        job.invokeOnCompletion { accountActions.remove(job) }
        return job
    }

    private fun cancelAccountActions() {
        // Cancelling a job can run its completion handler right away, and that handler removes the
        // job from accountActions, so iterate over a copy rather than the live set.
        accountActions.toList().forEach(Job::cancel)
        accountActions.clear()
    }

    /**
     * Lowercased with Locale.ROOT so the cache key does not change with the device locale and
     * differs only by username, ignoring case.
     */
    private fun profileKey() = api.session.username.lowercase(Locale.ROOT)

    private fun applyProfile(o: JSONObject) {
        // Captured before childMode is overwritten below; the comparison needs the previous value.
        val wasChild = childMode
        val enabled = o.optBoolean("child_enabled")
        // The full teardown runs only when child mode actually changes. Re-applying the same
        // profile keeps open dialogs, the queue and search results.
        if (enabled != wasChild) {
            // 身份切换时撤销所有可见跨页动作。
            batchSongs = null
            playlistPicker = null
            setActionSong(null)
            setQueueSheet(false)
            setSettings(false)
            playbackSettings = false
            setToolsDialog(null)
            feedbackSong = null
            cancelDownloadDialog = null
            playlistNameDialog = false
            parentDialog = false
            searchJob?.cancel()
            suggestionJob?.cancel()
            // Bumping the search generation lets search results that are already in flight be
            // recognised as stale.
            searchGeneration++
            setQuery("")
            // The generation is bumped before cancelling, so any account action launched earlier
            // but not yet started also sees a mismatch and skips its block.
            accountGeneration++
            cancelAccountActions()
            cloudJob?.cancel()
            categoriesJob?.cancel()
            setCategories(emptyList())
            recommendations = emptyList()
            recommendationsLoading = false
            controller?.pause()
            controller?.clearMediaItems()
            setFullPlayer(false)
            closeCategory()
            closePlaylist()
            setTab(0)
            setSearchResults(emptyList())
            setSearched("")
        }
        childMode = enabled
        hasParentPin = o.optBoolean("has_pin")
        val array = o.optJSONArray("allowed_track_ids")
        // A missing allowed_track_ids array gives an empty set. In child mode, that means no
        // resume candidate survives.
        allowedKids =
            array?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }.orEmpty()
        // Personal lists are cleared on every apply while child mode is on, not only on the
        // switch, so a repeated apply cannot leave them filled.
        if (enabled) {
            cloudFavorites = emptyList()
            cloudPlaylists = emptyList()
            setRecent(emptyList())
            searchHistory = emptyList()
            searchSuggestions = emptyList()
        }
        // The profile is saved before the ledger is asked for a resume point.
        ledger.saveProfile(api.session.username, o)
        val resume = ledger.resume(api.session.username, enabled)
        // In adult mode any resume point is offered. In child mode it is offered only if the track
        // at the saved index is in allowedKids.
        setResumeCandidate(resume?.takeIf { !enabled || it.songs[it.index].trackId in allowedKids })
        profileReady = true
        refreshListeningPolicy()
    }

    fun refreshProfile() {
        // Does nothing while logged out, or while a profile fetch is still running, so repeated
        // calls never start parallel fetches.
        if (!api.session.loggedIn.value || profileJob?.isActive == true) return
        // An unreadable or corrupt cached entry is treated the same as having no cache.
        val cached = runCatching {
            profileCache.getString(profileKey(), null)?.let(::JSONObject)
        }.getOrNull()
        // The cache is applied only while no profile has been shown yet. Once profileReady is
        // true, the cached copy no longer overrides live state.
        if (cached != null && !profileReady) applyProfile(cached)
        // Captured before the fetch so that a response arriving after an identity flip can be
        // discarded.
        val generation = accountGeneration
        // 磁盘缓存只用于首屏，不能阻止联网重新验证家长 PIN / 儿童模式。
        if (cached == null) profileReady = false
        profileError = ""
        profileJob = viewModelScope.launch {
            try {
                val profile = api.profile()
                // Re-checked after the suspension, because the identity or login state may have
                // changed while the request was running.
                if (generation != accountGeneration || !api.session.loggedIn.value) return@launch
                applyProfile(profile)
                // The cache is written only after a successful fetch that has been applied.
                profileCache.edit().putString(profileKey(), profile.toString()).apply()
                refreshCategories(); refreshRecommendations()
                // Personal cloud data and search history are loaded only outside child mode;
                // applyProfile has already cleared them otherwise.
                if (!childMode) { refresh(); refreshCloud(); refreshSearchHistory() }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not reported below as a network failure, since
                // the generic Exception handler would otherwise catch it.
                throw e
            } catch (e: Exception) {
                // An error that belongs to a previous identity is ignored.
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
}
