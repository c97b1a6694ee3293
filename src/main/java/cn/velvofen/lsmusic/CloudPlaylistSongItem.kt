package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache

/**
 * Draws one song row of the open playlist; tapping it plays that song.
 */
internal class CloudPlaylistSongItem(
    private val items: List<Song>,
    private val vm: MusicViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(`$this$items`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        var `$dirty`: Int
        `$dirty` = `$changed`
        // Ask the composer only when the caller left these bits empty; 4 marks changed, 2
        // unchanged.
        if (`$changed` and 6 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$items`)) 4 else 2)
        }
        // Index bits: 32 marks changed, 16 unchanged.
        if (`$changed` and 48 == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // Skip the row when neither the scope nor the index changed
        if (`$composer`.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            val s: Song = items[index]
            // The click handler is rebuilt only when the view model instance or the song changes.
            SongRow(
                vm,
                s,
                null,
                false,
                0,
                onClick = `$composer`.cache(`$composer`.changedInstance(vm) or `$composer`.changed(s)) { PlayPlaylistSongAction(vm, s) },
                `$composer` = `$composer`,
                `$changed` = 24576,
                `$default` = 12,
            )
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
