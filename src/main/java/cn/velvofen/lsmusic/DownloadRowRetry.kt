/*
 * Click handler that starts the download of this row's song again.
 */
package cn.velvofen.lsmusic

internal class DownloadRowRetry(
    private val vm: MusicViewModel,
    private val row: SavedDownload,
) : () -> Unit {
    override fun invoke() {
        vm.download(row.song)
    }
}
