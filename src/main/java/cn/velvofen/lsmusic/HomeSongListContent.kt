/*
 * Renders the home song at an index as a row.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeSongListContent(
    private val items: List<Song>,
    private val vm: MusicViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Tapping the row calls play with only the song and no list.
        SongRow(vm, song, index = 0) { vm.play(song) }
    }
}
