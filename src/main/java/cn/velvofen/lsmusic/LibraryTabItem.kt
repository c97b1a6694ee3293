/*
 * Draws one library tab as a Pill, marked selected when its index equals the view model's
 * libraryTab, with a LibraryTabClick for that index.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LibraryTabItem(
    private val items: List<String>,
    private val vm: MusicViewModel
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val label = items[i]
        Pill(label, vm.libraryTab == i, LibraryTabClick(vm, i))
    }
}
