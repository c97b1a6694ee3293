package cn.velvofen.lsmusic

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// Starting playback, adding to the queue, queue and transport controls, and removing
// locally downloaded files. Members used here that are declared elsewhere in the class:
//   val profileReady: Boolean
//   val childMode: Boolean
//   var libraryBusy: Boolean
//   private fun launchAccount(block: suspend CoroutineScope.() -> Unit): Job
//   var fullPlayer: Boolean
//   var queueSheet: Boolean
//   var actionSong: Song?
//   var notice: String
//   val current: Song?
//   val isPlaying: Boolean
//   val duration: Long
//   var resolving: Boolean
//   suspend fun resolve(song: Song): Song
//   private fun allowListening(): Boolean
class MusicViewModel(application: Application) : AndroidViewModel(application) {
    val api: NativeApi
    val library: MusicLibrary

    var controller: MediaController? = null

    private var updatesBlocked = false
    private var playJob: Job? = null
    lateinit var allowedKids: Set<String>

    fun play(song: Song, playlist: List<Song>, showPlayer: Boolean) {
        if (resolving || updatesBlocked || !profileReady || !allowListening()) return
        playJob = viewModelScope.launch {
            resolving = true; try {
                val resolved = resolve(song); api.cover(resolved)
                // resolve() suspends, so blockForUpdate() may have run meanwhile; the player is
                // left untouched then, and finally still clears resolving.
                if (updatesBlocked) return@launch
                val ready = controller ?: throw Exception("播放器正在连接，请稍后重试")
                val visible = when {
                    // A song with no token that isn't local is queued alone. Otherwise the
                    // playlist keeps only active, playable songs (allowed ones in child mode),
                    // falling back to the resolved song if none remain.
                    song.token.isBlank() && !song.isLocal() -> listOf(resolved)
                    else -> playlist
                    .filter { it.availability == "active" && (!childMode || allowedKids.contains(it.trackId)) && (it.token.isNotBlank() || it.isLocal()) }
                    .ifEmpty { listOf(resolved) }
                }
                // If the resolved song was filtered out of the list, playback starts at the first
                // item.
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
        val extras = Bundle().apply {
            putString("song", song.json().toString()); putString("token", if (song.isLocal()) "" else song.token)
            putString("owner", api.session.username)
        }
        val metadata = MediaMetadata.Builder().setTitle(song.title).setArtist(song.artist)
            .setAlbumTitle(song.album).setExtras(extras)
        val cover = api.coverFile(song)
        if (cover.exists()) metadata.setArtworkData(cover.readBytes(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        return MediaItem.Builder()
            .setMediaId(song.key)
            .setUri(if (song.isLocal()) song.localUri else "https://media.player.example/api/stream/${song.token}")
            .setMediaMetadata(metadata.build())
            .build()
    }

    fun isAllowedForKids(song: Song) = song.trackId in allowedKids

    fun enqueue(song: Song, next: Boolean = false) {
        launchAccount {
            try {
                val resolved = resolve(song)
                val ready = controller ?: throw Exception("播放器尚未连接")
                // Inserts right after the current item, capped at the queue length. With 5 items
                // and the last one playing, index is 5, an append. An empty queue always appends.
                val index = if (next && ready.mediaItemCount > 0) (ready.currentMediaItemIndex + 1).coerceAtMost(ready.mediaItemCount) else ready.mediaItemCount
                ready.addMediaItem(index, mediaItem(resolved))
                // An idle player won't load the added item until prepared.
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
        if (index in 0 until ready.mediaItemCount) ready.removeMediaItem(index)
    }

    fun clearQueue() {
        controller?.pause(); controller?.clearMediaItems(); queueSheet = false; notice = "播放队列已清空"
    }

    fun toggle() {
        // Pausing stays possible even when listening isn't allowed; only starting is gated.
        if (updatesBlocked || (!isPlaying && !allowListening())) return
        val ready = controller ?: return
        if (ready.isPlaying) ready.pause()
        else {
            // A finished queue restarts from the beginning instead of staying at its end.
            if (ready.playbackState == Player.STATE_ENDED) ready.seekTo(0)
            if (ready.playbackState == Player.STATE_IDLE) ready.prepare()
            ready.play()
        }
    }

    fun pause() { controller?.pause() }

    fun blockForUpdate() {
        updatesBlocked = true
        playJob?.cancel()
        // Ends playback and empties the queue so nothing plays until allowAfterUpdate().
        controller?.run { pause(); stop(); clearMediaItems() }
    }

    fun allowAfterUpdate() { updatesBlocked = false }

    fun next() {
        controller?.run { if (hasNextMediaItem()) seekToNextMediaItem() else seekTo(0) }
    }

    fun previous() {
        // Past 3 seconds, "previous" restarts the current item.
        controller?.run { if (currentPosition > 3_000 || !hasPreviousMediaItem()) seekTo(0) else seekToPreviousMediaItem() }
    }

    fun seek(value: Long) {
        val ready = controller ?: return
        // A negative duration clamps every seek to 0.
        ready.seekTo(value.coerceIn(0, duration.coerceAtLeast(0)))
    }

    fun changePlaybackSpeed(speed: Float) {
        if (speed !in listOf(0.75f, 1f, 1.25f, 1.5f, 2f)) return
        controller?.setPlaybackSpeed(speed)
    }

    fun setPlaybackMode(mode: Int) {
        val ready = controller ?: return
        ready.shuffleModeEnabled = mode == 3
        // Mode 3 shuffles with repeat off, as does any unknown mode.
        ready.repeatMode = when (mode) { 1 -> Player.REPEAT_MODE_ALL; 2 -> Player.REPEAT_MODE_ONE; else -> Player.REPEAT_MODE_OFF }
    }

    private fun removeLocalFromQueue(uri: String) {
        if (uri.isBlank()) return
        val ready = controller ?: return
        // Pauses first if the file being removed is the one playing.
        if (ready.currentMediaItemIndex in 0 until ready.mediaItemCount && ready.matchesLocalUri(uri, ready.currentMediaItemIndex)) ready.pause()
        // Walks backwards so removals don't shift indices still to be checked.
        for (index in ready.mediaItemCount - 1 downTo 0) {
            if (ready.matchesLocalUri(uri, index)) ready.removeMediaItem(index)
        }
    }

    private fun Player.matchesLocalUri(uri: String, index: Int): Boolean {
        val json = getMediaItemAt(index).mediaMetadata.extras?.getString("song") ?: return false
        // Unparseable song JSON counts as no match.
        return runCatching { Song.from(JSONObject(json)).localUri == uri }.getOrDefault(false)
    }

    fun removeLocalDownload(row: SavedDownload) {
        // libraryBusy keeps a second removal from starting until this one finishes.
        if (childMode || libraryBusy) return
        libraryBusy = true
        viewModelScope.launch {
            try {
                if (current?.localUri == row.song.localUri) controller?.pause()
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
}
