/*
 * Renders the song at a list index as a tappable row that starts playback.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CategoryItemContent(
    private val items: List<Song>,
    private val vm: MusicViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Passes vm.categorySongs, not this row's items list, as the second argument to play.
        SongRow(vm, song) { vm.play(song, vm.categorySongs) }
    }
}
