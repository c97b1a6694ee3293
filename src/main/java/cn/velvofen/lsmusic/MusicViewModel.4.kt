package cn.velvofen.lsmusic

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MusicViewModel(application: Application) : AndroidViewModel(application) {

    val api = NativeApi(application)
    private var playlistJob: Job? = null
    private var playlistGeneration = 0

    fun openPlaylist(playlist: CloudPlaylist) {
        // 儿童模式下不打开云端歌单。
        if (childMode) return
        val generation = ++playlistGeneration
        playlistJob?.cancel()
        selectedPlaylist = playlist
        playlistSongs = emptyList()
        playlistError = ""
        playlistLoading = true
        playlistJob = viewModelScope.launch {
            try {
                val detail = api.cloudPlaylist(playlist.id)
                // The generation check drops a result that arrives after a newer open or a close.
                // Child mode is checked again because it may have been switched on during the
                // load.
                if (generation == playlistGeneration && !childMode) {
                    selectedPlaylist = detail.first
                    playlistSongs = detail.second
                }
            } catch (error: CancellationException) {
                // Coroutine cancellation arrives as this exception. Rethrowing it keeps a
                // cancelled load from showing up as an error message.
                throw error
            } catch (error: Exception) {
                if (generation == playlistGeneration) playlistError = error.message ?: "歌单加载失败"
            } finally {
                // Only the current request clears the spinner, so a superseded load cannot hide
                // the loading state of a newer one.
                if (generation == playlistGeneration) playlistLoading = false
            }
        }
    }

    fun closePlaylist() {
        // 递增代号让晚到的成功/失败都不能覆盖关闭后的状态。
        playlistGeneration++
        playlistJob?.cancel()
        selectedPlaylist = null
        playlistSongs = emptyList()
        playlistLoading = false
    }

    fun savePlaylistName(name: String) {
        launchAccount {
            try {
                val editing = playlistRename
                if (editing == null) api.createPlaylist(name) else api.editPlaylist(editing, name)
                // This runs only for a rename of the playlist that is open. A new playlist
                // (editing == null) never replaces the selection.
                if (selectedPlaylist?.id == editing?.id && editing != null) {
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
                api.editPlaylist(playlist, "", true)
                // Closing bumps the generation, so a load still in flight cannot refill the
                // deleted playlist.
                closePlaylist()
                refreshCloud()
                notice = "歌单已删除"
            } catch (error: Exception) {
                notice = error.message ?: "删除失败"
            }
        }
    }

    fun addToPlaylist(playlist: CloudPlaylist, songs: List<Song>) {
        launchAccount {
            try {
                api.playlistTracks(playlist.id, songs.map { it.trackId }, false)
                actionSong = null
                refreshCloud()
                notice = "已添加到歌单"
            } catch (error: Exception) {
                notice = error.message ?: "添加失败"
            }
        }
    }

    fun removeFromPlaylist(song: Song) {
        val playlist = selectedPlaylist ?: return
        launchAccount {
            try {
                api.playlistTracks(playlist.id, listOf(song.trackId), true)
                actionSong = null
                // Reopening reloads the track list so the removed song disappears from the open
                // view.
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
                for (chunk in remoteFavorites.chunked(20)) {
                    val result = api.importFavorites(chunk)
                    val indexes = result.getJSONArray("matched_indexes")
                    for (position in 0 until indexes.length()) {
                        // The matched indexes are positions within the chunk. Index 3 in the
                        // second chunk is remoteFavorites[23].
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

}
