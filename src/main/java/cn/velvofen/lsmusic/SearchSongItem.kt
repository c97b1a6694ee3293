package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchSongItem(private val items: List<Song>, private val vm: MusicViewModel, private val keyboard: SoftwareKeyboardController?) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // The play queue is vm.searchResults, read when the row is tapped, not items.
        val song = items[idx]; SongRow(vm, song) { keyboard?.hide(); vm.play(song, vm.searchResults) }
    }
}
