package cn.velvofen.lsmusic

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    val api = NativeApi()

    private var controller: MediaController? = null

    private var searchJob: Job? = null

    private var suggestionJob: Job? = null

    private var searchGeneration = 0

    private var allowedKids: Set<String> = emptySet()

    fun logout() {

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

        // Skips the call while a refresh is still running, so refreshes never overlap.
        if (historyLoading) return

        historyLoading = true

        viewModelScope.launch {

            try {

                val page = api.history("all", 100)

                activityHistory = page.items

                // distinctBy keeps the first entry for each key.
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

        if (childMode) { notice = "儿童模式仅提供儿歌歌单"; return }

        val newQuery = text.trim()

        if (newQuery.isBlank()) return

        suggestionJob?.cancel(); searchSuggestions = emptyList(); closeCategory()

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

        requestSearchPage(newQuery, 1, generation)

    }

    fun loadMoreSearch() {

        val page = searchNextPage ?: return

        if (searching || loadingMore) return

        loadingMore = true

        searchError = ""

        // This reuses the current generation, so a newer search discards these results.
        requestSearchPage(searched, page, searchGeneration)

    }

    private fun requestSearchPage(keyword: String, page: Int, generation: Int) {

        // Results of a search that a newer one has replaced are ignored.
        searchJob = viewModelScope.launch {

            try {

                val response = api.search(keyword, page) { loaded ->

                    if (generation == searchGeneration) {

                        searchResults = loaded

                    }

                }

                if (generation == searchGeneration) {

                    searchNextPage = response.nextPage; searchIncomplete = response.incomplete; searchCapped = response.capped

                    if (response.incomplete) searchError = "本页搜索暂未完成，已保留找到的歌曲，可点击重试。"

                }

            } catch (error: CancellationException) {

                // CancellationException is an Exception, so it is rethrown here; otherwise a
                // cancelled search would be recorded as a failure and the coroutine would not
                // stop.
                throw error

            } catch (error: Exception) {

                if (generation == searchGeneration) {

                    // Keeping the failed page as the next page lets loadMoreSearch retry that same
                    // page.
                    searchNextPage = page; searchIncomplete = true; searchError = error.message ?: "搜索失败，请重试本页"

                }

            } finally {

                // Only the current generation clears the flags, so a replaced search finishing
                // late cannot turn off the newer search's spinner.
                if (generation == searchGeneration) { searching = false; loadingMore = false; refreshSearchHistory() }

            }

        }

    }

    private suspend fun resolve(song: Song): Song {

        if (song.availability != "active") throw Exception("这首歌暂不可用")

        if (childMode && song.trackId !in allowedKids) throw Exception("儿童模式仅可播放儿歌歌单中的曲目")

        if (song.isLocal || song.token.isNotBlank()) return song

        // Each callback replaces the list, so only the last loaded batch is matched.
        val candidates = ArrayList<Song>(); api.search("${song.title} ${song.artist}") { loaded -> candidates.clear(); candidates.addAll(loaded) }

        // Prefer a case-insensitive title match whose artist contains, or is contained in, the
        // wanted artist. A blank wanted artist matches any artist. Otherwise fall back to title
        // alone.
        return candidates.firstOrNull { it.title.equals(song.title, true) && (song.artist.isBlank() || it.artist.contains(song.artist, true) || song.artist.contains(it.artist, true)) }

            ?: candidates.firstOrNull { it.title.equals(song.title, true) }

            ?: throw Exception("暂时找不到这首歌，请重新搜索")

    }

}
