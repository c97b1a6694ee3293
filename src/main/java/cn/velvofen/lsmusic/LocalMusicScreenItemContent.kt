/*
 * Renders one row of a lazy song list for the item index that the list passes to invoke. The song
 * fills the row's remaining width and wires its click to PlaySongAction, which gets the visible
 * songs as well. A trash icon beside it hands the song and the shared removalState to
 * RemoveSongAction.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LocalMusicScreenItemContent(
    private val items: List<Song>,
    private val downloads: List<SavedDownload>,
    private val vm: MusicViewModel,
    private val visible: List<Song>,
    private val removalState: MutableState<Song?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val song = items[index]
        Row(
            Modifier.padding(end = 12.dp),
            Arrangement.Start,
            Alignment.CenterVertically
        ) {
            Box(Modifier.weight(1f), Alignment.TopStart) {
                SongRow(
                    vm = vm,
                    song = song,
                    onClick = remember(vm, song, visible) {
                        PlaySongAction(vm, song, visible)
                    }
                )
            }
            IconAction(
                iconRes = R.drawable.n_trash,
                contentDescription = "${if (downloads.any { it.song.localUri == song.localUri }) "删除下载文件 " else "移出列表 "}${song.title}",
                tint = muted,
                size = 19,
                onClick = remember(song) {
                    RemoveSongAction(song, removalState)
                }
            )
        }
    }
}
