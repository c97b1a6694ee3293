/*
 * Lays out a queue row: the song fills the remaining width, with a remove button after it.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// 播放队列中的一行：歌曲信息（点击播放）和移除按钮
class SongListItem(private val items: List<Song>, private val vm: MusicViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                val art = song.artist
                // Marks the row current when its key matches; clicking plays by queue index.
                SongRow(vm, song, art, vm.current?.key == song.key) { vm.queuePlay(index) }
            }
            // Removal is also by index, so it acts on the row's position.
            IconAction(R.drawable.n_close, "移除 ${song.title}", muted) { vm.removeQueue(index) }
        }
    }
}
