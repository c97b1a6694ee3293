/*
 * Favorites the selected songs: songs with cloud track ids are sent in one API call, and local
 * songs are added to the local library. Then the batch selection is cleared, cloud data is
 * refreshed and a notice is shown. Any exception becomes the notice instead.
 */
package cn.velvofen.lsmusic

suspend fun MusicViewModel.batchFavorite(songs: List<Song>) {
    try {
        // Cloud favorites: resolve up to 100 songs to track ids, skipping local songs without one.
        songs.filterNot { it.trackId.isBlank() && it.isLocal }.take(100).map { resolve(it).trackId }
            .filter(String::isNotBlank).also { if (it.isNotEmpty()) api.favoriteTracks(it, true) }
        // A local song is added only if no existing favorite has its key, so repeating a batch
        // adds no duplicates.
        songs.filter(Song::isLocal).forEach { local ->
            if (library.favorites.value.none { it.key == local.key }) library.favorite(local)
        }
        batchSongs = null; refreshCloud(); notice = "已收藏所选歌曲"
    } catch (error: Exception) { notice = error.message ?: "批量收藏失败" }
}
