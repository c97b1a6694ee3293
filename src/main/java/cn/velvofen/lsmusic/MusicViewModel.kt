package cn.velvofen.lsmusic

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds all UI state for the app and connects it to `PlaybackService` through a `MediaController`.
 * Per-account flags are read from the "account_profiles" preferences, keyed by uid.
 */
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val api = NativeApi(application)
    private val library = MusicLibrary.get(application)
    internal val ledger = ListeningLedger.get(application)

    private val readingPrefs = application.getSharedPreferences("lyric_reading", Context.MODE_PRIVATE)

    private val timerPrefs = application.getSharedPreferences("sleep_timer", Context.MODE_PRIVATE)

    private val profileCache = application.getSharedPreferences("account_profiles", Context.MODE_PRIVATE)

    internal var resumeCandidate by mutableStateOf<ResumeState?>(null)

    var toolsDialog by mutableStateOf<String?>(null)
    var toolsBusy by mutableStateOf(false)
    var toolsError by mutableStateOf("")
    var toolsStats by mutableStateOf<JSONObject?>(null)
    var myFeedbacks by mutableStateOf<List<JSONObject>>(emptyList()); private set
    var feedbackSong by mutableStateOf<Track?>(null); private set
    var cancelDownloadDialog by mutableStateOf<Pair<Int, Int>?>(null); private set
    var quotaMinutes by mutableIntStateOf(0); private set
    var quotaUsed by mutableIntStateOf(0); private set
    var quotaRemaining by mutableStateOf<Int?>(null); private set
    var practiceRemaining by mutableIntStateOf(0); private set
    var practiceCompleted by mutableStateOf(false); private set

    /**
     * A stored size outside 18–30 is clamped, so 35 reads as 30 and 12 as 18. With no stored value
     * the size is 20.
     */
    var lyricFontSize by mutableFloatStateOf(readingPrefs.getFloat("font_size", 20f).coerceIn(18f, 30f)); private set

    internal var accountGeneration = 0

    var profileReady by mutableStateOf(false); private set
    var profileError by mutableStateOf(""); private set
    var childMode by mutableStateOf(false); private set
    var hasParentPin by mutableStateOf(false); private set
    var parentDialog by mutableStateOf(false); private set
    var parentError by mutableStateOf(""); private set
    var parentBusy by mutableStateOf(false); private set
    private var updatesBlocked = false
    var sleepDialog by mutableStateOf(false); private set
    var playbackSettings by mutableStateOf(false); private set
    private var playbackSpeed by mutableFloatStateOf(1f)
    var libraryBusy by mutableStateOf(false)
        private set
    var sleepLabel by mutableStateOf("")
        private set
    private var cloudFavorites by mutableStateOf<List<Track>>(emptyList())
    private var cloudPlaylists by mutableStateOf<List<JSONObject>>(emptyList())
    private var cloudLoading by mutableStateOf(false)
    private var cloudError by mutableStateOf("")
    private var selectedPlaylist by mutableStateOf<JSONObject?>(null)
    private var playlistSongs by mutableStateOf<List<Track>>(emptyList())
    private var playlistLoading by mutableStateOf(false)
    private var playlistError by mutableStateOf("")
    private var playlistNameDialog by mutableStateOf(false)
    private var playlistRename by mutableStateOf<JSONObject?>(null)
    private var batchSongs by mutableStateOf<List<Track>?>(null)
    private var playlistPicker by mutableStateOf<List<Track>?>(null)
    private var playlistJob: Job? = null
    private var playlistGeneration = 0
    private var searchHistory by mutableStateOf<List<String>>(emptyList())
    private var searchSuggestions by mutableStateOf<List<Suggestion>>(emptyList())
    private var recommendations by mutableStateOf<List<Track>>(emptyList())
    private var recommendationsLoading by mutableStateOf(false)
    private var recommendationsError by mutableStateOf("")
    internal var allowedKids: Set<String> = emptySet()

    /**
     * Jobs started for account-level actions, tracked so they can be told apart from the
     * single-slot jobs below.
     */
    private val accountActions = mutableSetOf<Job>()

    internal var profileJob: Job? = null
    internal var cloudJob: Job? = null
    internal var suggestionJob: Job? = null

    private var tab by mutableIntStateOf(0)
    private var libraryTab by mutableIntStateOf(0)
    private var fullPlayer by mutableStateOf(false)
    private var settings by mutableStateOf(false)
    private var queueSheet by mutableStateOf(false)
    private var actionSong by mutableStateOf<Track?>(null)
    private var categories by mutableStateOf<List<MusicCategory>>(emptyList())
    private var categoriesLoading by mutableStateOf(false)
    internal var categoriesJob: Job? = null
    private var categoriesError by mutableStateOf("")
    private var selectedCategory by mutableStateOf<MusicCategory?>(null)
    private var categorySongs by mutableStateOf<List<Track>>(emptyList())
    private var categoryLoading by mutableStateOf(false)
    private var categoryError by mutableStateOf("")
    private var categoryJob: Job? = null
    private var categoryGeneration = 0
    private var query by mutableStateOf("")
    private var searched by mutableStateOf("")
    private var searchResults by mutableStateOf<List<Track>>(emptyList())
    private var searching by mutableStateOf(false)
    private var searchError by mutableStateOf("")
    internal var searchJob: Job? = null
    private var loadingMore by mutableStateOf(false)
    private var searchNextPage by mutableStateOf<Int?>(null)
    private var searchIncomplete by mutableStateOf(false)
    private var searchCapped by mutableStateOf(false)
    internal var searchGeneration = 0
    private var recent by mutableStateOf<List<Track>>(emptyList())
    private var activityHistory by mutableStateOf<List<ActivityRecord>>(emptyList())
    private var playCount by mutableIntStateOf(0)
    private var historyError by mutableStateOf("")
    private var historyLoading by mutableStateOf(false)
    private var loginBusy by mutableStateOf(false)
    private var loginError by mutableStateOf("")
    var notice by mutableStateOf("")

    private var current by mutableStateOf<Track?>(null)
    private var queue by mutableStateOf<List<Track>>(emptyList())
    private var isPlaying by mutableStateOf(false)
    private var buffering by mutableStateOf(false)
    var position by mutableLongStateOf(0L)
    var duration by mutableLongStateOf(0L)
    private var shuffle by mutableStateOf(false)
    private var repeatMode by mutableIntStateOf(Player.REPEAT_MODE_OFF)
    private var lyric by mutableStateOf("")
    private var lyricLoading by mutableStateOf(false)
    private var lyricJob: Job? = null
    private var resolving by mutableStateOf(false)
    private var playJob: Job? = null

    /**
     * The connection starts as soon as the ViewModel is built. Until its listener runs,
     * `controller` is null.
     */
    private val controllerFuture: ListenableFuture<MediaController> =
        MediaController.Builder(
            application,
            SessionToken(application, ComponentName(application, PlaybackService::class.java))
        ).buildAsync()
    private var controller: MediaController? = null

    init {
        // The controller arrives asynchronously, so account state may already be set by now; child
        // mode and the update block are applied again here. The listener runs on the main
        // executor, so the Compose state writes happen on the main thread.
        controllerFuture.addListener({
            try {
                controller = controllerFuture.get()
                controller?.addListener(PlayerListener())
                if (childMode) {
                    // Child mode starts with a paused, empty player.
                    controller?.pause()
                    controller?.clearMediaItems()
                }
                // `updatesBlocked` can become true before the controller connects, and only this
                // call applies it to the player.
                if (updatesBlocked) blockForUpdate()
                syncPlayer()
            } catch (error: Exception) {
                // On failure `controller` stays null, so every later `controller?.` call does
                // nothing and position and duration stay at their last values.
                notice = "播放器连接失败，请重新打开应用"
            }
        }, ContextCompat.getMainExecutor(application))

        // Refreshes timer labels and the playback position while the ViewModel lives.
        viewModelScope.launch {
            // Polls every 400 ms rather than waiting for player events, so the position and the
            // timer labels keep moving during playback.
            while (isActive) {
                updateSleepLabel()
                updateListeningLabels()
                controller?.let {
                    position = it.currentPosition.coerceAtLeast(0)
                    // Media3 reports an unknown duration as a negative constant, so it shows as 0
                    // until the media is prepared.
                    duration = it.duration.coerceAtLeast(0)
                }
                delay(400)
            }
        }
        viewModelScope.launch {
            api.session.loggedIn.collect { loggedIn ->
                if (loggedIn) {
                    val switched = api.session.switchedAtStartup
                    profileReady = false; profileError = ""
                    // Child mode, the parent PIN and the allowed list only count once this
                    // account's "imported_" flag is set. Without it all three stay off, even if
                    // older keys remain.
                    val compatible = profileCache.getBoolean("imported_${api.session.uid}", false)
                    childMode = profileCache.getBoolean("child_${api.session.uid}", false) && compatible
                    hasParentPin = profileCache.getBoolean("pin_${api.session.uid}", false) && compatible
                    allowedKids = if (childMode && compatible)
                        profileCache.getStringSet("kids_${api.session.uid}", emptySet()).orEmpty()
                    else emptySet()
                    // After a startup account switch, the local library and the listening ledger
                    // are wiped before any refresh. Otherwise the previous account's data would
                    // appear under the new one.
                    if (switched) {
                        library.clearAll()
                        ledger.clearAll()
                    }
                    refreshProjectionAsync()
                    refreshProfile(force = true)
                    if (compatible) {
                        refreshInfinityAsync()
                        refreshPlaylistsAsync()
                        refreshHistoryAsync()
                    } else {
                        cloudJob?.cancel()
                        cloudJob = null; cloudLoading = false
                        cloudError = ""; cloudFavorites = emptyList(); cloudPlaylists = emptyList()
                        selectedPlaylist = null; playlistSongs = emptyList()
                        historyError = ""; activityHistory = emptyList(); playCount = 0; historyLoading = false
                        val cached = readSnapshot(library.account("import_cache"))
                        refreshStateAccount(snapshotMarker(cached), cached)
                    }
                }
                else {
                    // Both copies of the update block are cleared, so the next login does not
                    // inherit it.
                    updatesBlocked = false
                    api.session.updatePlaybackBlocked = false
                    profileReady = false
                    profileError = ""
                    childMode = false
                    hasParentPin = false
                    // Pausing before clearing stops audio right away for the logged-out account.
                    controller?.pause()
                    controller?.clearMediaItems()
                    cloudJob?.cancel(); cloudJob = null; cloudFavorites = emptyList(); cloudPlaylists = emptyList(); cloudError = ""; cloudLoading = false
                    playlistJob?.cancel(); playlistJob = null; playlistSongs = emptyList(); selectedPlaylist = null; playlistError = ""; playlistLoading = false
                    recent = emptyList(); activityHistory = emptyList(); playCount = 0; historyError = ""; historyLoading = false
                    suggestionJob?.cancel(); suggestionJob = null; searchHistory = emptyList(); searchSuggestions = emptyList()
                    settings = false; queueSheet = false
                    recommendations = emptyList(); recommendationsError = ""; recommendationsLoading = false; categories = emptyList(); categoriesError = ""; categoriesLoading = false; selectedCategory = null; categorySongs = emptyList(); categoryError = ""; categoryLoading = false; searchResults = emptyList(); query = ""; searched = ""; searchError = ""; loadingMore = false; searching = false
                    // Bumping these counters marks every request started before logout as
                    // belonging to an older generation.
                    categoryGeneration++; searchGeneration++; accountGeneration++
                    library.clearAccountCache()
                    // These only reset the local state. Nothing here pushes shuffle or repeat to
                    // the controller.
                    shuffle = false
                    repeatMode = Player.REPEAT_MODE_OFF
                } }
        }
    }
}
