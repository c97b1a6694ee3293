/*
 * Click handler that puts this row into the shared removal state, requesting its removal.
 */
package cn.velvofen.lsmusic

import androidx.compose.runtime.MutableState

internal class DownloadRowRemoveRequest(
    private val row: SavedDownload,
    private val removal: MutableState<SavedDownload?>,
) : () -> Unit {
    override fun invoke() {
        removal.value = row
    }
}
