/*
 * Builds one history row: a status label plus the entry's trimmed timestamp, shown through SongRow
 * with a HistoryPlayClick handler for that entry.
 */
package cn.velvofen.lsmusic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LibraryHistoryItem(
    private val items: List<HistoryItem>,
    private val vm: MusicViewModel
) {
    @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val song = item.song
        // A play entry is labelled 播放 whatever its status; a download status not listed here falls
        // back to 下载中.
        val status = if (item.kind == "play") "播放" else when (item.status) {
            "completed" -> "下载完成"
            "failed" -> "暂时未完成"
            "cancelled" -> "已取消"
            else -> "下载中"
        }
        SongRow(vm, song, "$status · ${item.time.replace('T', ' ').take(16)}", onClick = HistoryPlayClick(vm, item))
    }
}
