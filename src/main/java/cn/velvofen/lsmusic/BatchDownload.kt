/*
 * Queues up to 100 non-local songs for download one at a time and sums the result in a notice.
 */
package cn.velvofen.lsmusic

import kotlinx.coroutines.CancellationException

internal suspend fun MusicViewModel.batchDownload(songs: List<Song>) {
    var queued = 0
    var skipped = 0
    // The cap applies after local songs are removed, so 150 songs with 20 local give at most 100
    // attempts.
    songs.filterNot { it.isLocal }.take(100).forEach { item ->
        try {
            // A false result counts as neither queued nor skipped.
            if (library.download(resolve(item))) queued++
        } catch (e: CancellationException) {
            // Rethrowing ends the loop instead of counting cancellation as a skipped song.
            throw e
        } catch (e: Exception) {
            skipped++
        }
    }
    batchSongs = null
    notice = "已加入 $queued 首到下载队列" + if (skipped > 0) "，$skipped 首暂不可用" else ""
}
