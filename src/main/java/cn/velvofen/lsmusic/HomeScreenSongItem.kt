/*
 * Renders the song at a lazy list index as a SongRow. Its action is a HomeOfflineKidsPlayAction,
 * rebuilt only when the view model, song or offlineKids list changes.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HomeScreenSongItem(
    private val items: List<Song>,
    private val vm: MusicViewModel,
    private val offlineKids: List<Song>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items.get(index)
        SongRow(vm, song, null, false, 0, remember(vm, song, offlineKids) { HomeOfflineKidsPlayAction(vm, song, offlineKids) })
    }
}
