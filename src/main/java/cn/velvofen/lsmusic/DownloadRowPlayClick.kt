package cn.velvofen.lsmusic

internal class DownloadRowPlayClick(
    private val row: SavedDownload,
    private val vm: MusicViewModel,
    private val visible: List<SavedDownload>,
) : () -> Unit {
    override fun invoke() {
        // Order matters: a finished local row plays even when canRetry would also accept it.
        when {
            // Finished local downloads play with the other finished local rows as the queue
            row.song.isLocal && row.state == "已下载" -> {
                vm.play(row.song, visible.filter { it.state == "已下载" && it.song.isLocal }.map { it.song })
            }
            vm.library.canRetry(row) -> vm.download(row.song)
            else -> vm.notice = "歌曲准备完成后即可离线播放"
        }
    }
}
