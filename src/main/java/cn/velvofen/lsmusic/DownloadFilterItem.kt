/*
 * Draws the filter pill at a list index, marked selected when it equals the current filter.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class DownloadFilterItem(
    private val items: List<DownloadFilter>,
    private val selectedFilter: DownloadFilter,
    private val filterName: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val filter = items[index]
        // Keyed on the name state and the filter's ordinal so recomposition keeps the same click
        // handler.
        val onClick = remember(filterName, filter.ordinal) { DownloadFilterSelect(filter, filterName) }
        Pill(filter.label, filter == selectedFilter, onClick)
    }
}
