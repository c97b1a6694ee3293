package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SongListItem(private val items: List<Song>, private val vm: MusicViewModel, private val songs: List<Song>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Playback queues songs, which can differ from the displayed items list.
        val song = items[index]; SongRow(vm, song) { vm.play(song, songs) }
    }
}
