/*
 * Composes one library row as a text button showing the song's title and artist.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class LibraryItemContent(private val items: List<Song>, private val vm: MusicViewModel, private val showLegacy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // The handler is rebuilt only when vm or the song changes, keeping the first showLegacy.
        TextButton(onClick = remember(vm, s) { LibraryPlayClick(vm, s, showLegacy) }) {
            LibraryTextButtonContent(s)(this)
        }
    }
}
