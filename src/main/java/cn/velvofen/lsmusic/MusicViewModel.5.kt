package cn.velvofen.lsmusic

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Bumped on account change elsewhere; async work captures it first and drops results if it has
     * changed, so a slow reply can't overwrite the new account's state.
     */
    private var accountGeneration = 0
    private var suggestionJob: Job? = null
    
    val api = NativeApi
    val library = MusicLibrary(application)
    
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

    fun refreshSearchHistory() {
        if (childMode) return
        val generation = accountGeneration
        viewModelScope.launch {
            try { val history = api.searchHistory()
                // Child mode is checked again because it may have turned on while the request was
                // pending. On failure the old history stays as it is.
                if (generation != accountGeneration || childMode) return@launch
                searchHistory = history } catch (e: Exception) { }
        }
    }

    fun clearSearchHistory() {
        launchAccount {
            try { api.clearSearchHistory(); searchHistory = emptyList(); notice = "搜索历史已清空" }
            catch (e: Exception) { notice = e.message ?: "清空失败" }
        }
    }

    // 300ms 防抖；结果返回时若查询已变化、账号已切换或处于儿童模式则丢弃。
    fun updateQuery(text: String) {
        query = text
        // Cancel the pending lookup and clear the old suggestions at once, so suggestions for
        // older text never show.
        suggestionJob?.cancel()
        searchSuggestions = emptyList()
        if (childMode || text.isBlank()) return
        val generation = accountGeneration
        suggestionJob = viewModelScope.launch {
            // Cancellation is rethrown so that typing or the scope ending still stops this
            // coroutine. Other errors leave the suggestions empty.
            try { delay(300); val suggestions = api.suggestions(text)
                if (generation == accountGeneration && query == text && !childMode) searchSuggestions = suggestions
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { }
        }
    }

    fun refreshRecommendations(shuffle: Boolean = false) {
        // The loading flag stops overlapping requests, so a second refresh during a load is
        // ignored.
        if (!profileReady || recommendationsLoading) return
        val generation = accountGeneration
        recommendationsLoading = true
        recommendationsError = ""
        viewModelScope.launch {
            try {
                // A shuffle sends the current time as a nonce so the request differs from the last
                // one. A plain refresh sends an empty nonce.
                val nonce = if (shuffle) System.currentTimeMillis().toString() else ""
                val items = api.recommendations(nonce)
                if (generation == accountGeneration) recommendations = items
            } catch (e: Exception) { recommendationsError = e.message ?: "推荐暂不可用" }
            finally { if (generation == accountGeneration) recommendationsLoading = false }
        }
    }

}
