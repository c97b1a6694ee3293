/*
 * Renders the recommended song at an index as a row that shows its reason and plays it when
 * tapped.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeRecommendationContent(
    private val items: List<Song>,
    private val vm: MusicViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Passes vm.recommendations, not items, as the list given to play.
        SongRow(vm, song, reason = song.reason, index = 0) { vm.play(song, vm.recommendations) }
    }
}
