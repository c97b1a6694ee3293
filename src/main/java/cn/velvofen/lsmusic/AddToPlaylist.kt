/*
 * Adds up to 100 songs to a cloud playlist and reports success or failure through notice.
 */
package cn.velvofen.lsmusic

internal suspend fun MusicViewModel.addToPlaylist(songs: List<Song>, playlist: CloudPlaylist) {
    try {
        // Local songs without a track id drop out before the 100 cap, and blank resolved ids drop
        // out after it, so fewer than 100 may be sent.
        val trackIds = songs.filterNot { it.trackId.isBlank() && it.isLocal }
            .take(100)
            .map { resolve(it).trackId }
            .filter(String::isNotBlank)
        // The catch below turns this message into the notice.
        if (trackIds.isEmpty()) throw Exception("本地音乐不能加入云端歌单")
        api.playlistTracks(playlist.id, trackIds)
        playlistPicker = null
        batchSongs = null
        refreshCloud()
        // Reloads the playlist only if it is the one currently open.
        if (selectedPlaylist?.id == playlist.id) openPlaylist(playlist)
        notice = "已加入「${playlist.name}」"
    } catch (e: Exception) {
        notice = e.message ?: "添加失败"
    }
}
