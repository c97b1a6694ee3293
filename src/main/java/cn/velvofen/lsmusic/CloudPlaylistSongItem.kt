/*
 * Renders the song at a lazy-list index as a row that plays it on click.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CloudPlaylistSongItem(
    private val items: List<Song>,
    private val vm: MusicViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s: Song = items[index]
        SongRow(
            vm,
            s,
            null,
            false,
            0,
            onClick = remember(vm, s) { PlayPlaylistSongAction(vm, s) },
        )
    }
}
