package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class SearchPillItem(private val items: List<String>, private val keyboard: SoftwareKeyboardController?, private val vm: MusicViewModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // Tapping a pill hides the keyboard, then sets query before search() runs.
        val q = items[idx]; Pill(q) { keyboard?.hide(); vm.query = q; vm.search() }
    }
}
