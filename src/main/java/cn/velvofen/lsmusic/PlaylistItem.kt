/*
 * Renders one lazy-list row for the cloud playlist at an index, showing its name and song count.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PlaylistItem(
    private val items: List<CloudPlaylist>,
    private val vm: MusicViewModel,
    private val songs: List<Song>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val playlist = items[index]
        SettingsRow(
            R.drawable.n_folder,
            playlist.name,
            "${playlist.count} 首",
            remember(vm, playlist, songs) { AddToPlaylistAction(vm, playlist, songs) },
        )
    }
}
