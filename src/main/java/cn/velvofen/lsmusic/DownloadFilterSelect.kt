/*
 * Click handler that stores the chosen filter's enum name in the shared state.
 */
package cn.velvofen.lsmusic

import androidx.compose.runtime.MutableState

internal class DownloadFilterSelect(
    private val filter: DownloadFilter,
    private val filterName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        filterName.value = filter.name
    }
}
