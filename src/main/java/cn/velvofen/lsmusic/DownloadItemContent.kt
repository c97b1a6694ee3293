/*
 * Renders one download as a lazy-list row: a SongRow with a status subtitle, followed by up to two
 * icon actions chosen from the download's state. Tapping the row goes through DownloadRowPlayClick
 * with the visible list. The trash icon sets the shared removal state, and the cancel icon sets
 * vm.cancelDownloadDialog; neither removes anything directly.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DownloadItemContent(private val items: List<SavedDownload>, private val vm: MusicViewModel, private val visible: List<SavedDownload>,
    private val removal: MutableState<SavedDownload?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row is looked up in items, while the play click is given visible, so the two lists
        // can differ.
        val download = items[index]
        Row(Modifier.padding(end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SongRow(
                vm,
                download.song,
                if (download.state == "已下载") "已下载 · ${download.song.artist}" else "${download.state}${if (download.percent > 0) " ${download.percent}%" else ""}",
                onClick = DownloadRowPlayClick(download, vm, visible)
            ) }
            // The checks run in order, so only the first match is shown. A managed download that
            // is not paused but can be retried shows the refresh icon, not pause.
            if (download.state == "已下载" && download.song.isLocal) IconAction(R.drawable.n_trash, "删除下载文件 ${download.song.title}", muted, 19, { removal.value = download })
            else if (download.managed && (download.paused || !vm.library.canRetry(download))) IconAction(if (download.paused) R.drawable.n_play else R.drawable.n_pause, (if (download.paused) "继续下载 " else "暂停下载 ") + download.song.title, coral, 19, DownloadRowPauseToggle(download, vm))
            else if (vm.library.canRetry(download)) IconAction(R.drawable.n_refresh, "重新准备 ${download.song.title}", coral, 19, DownloadRowRetry(vm, download))
            // This check is separate from the chain above, so any download whose state is not
            // "已下載" also gets a cancel icon.
            if (download.state != "已下载") IconAction(R.drawable.n_close, "取消下载 ${download.song.title}", muted, 19) { vm.cancelDownloadDialog = download }
        }
    }
}
