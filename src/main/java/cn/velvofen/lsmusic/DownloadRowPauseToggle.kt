/*
 * Click handler that resumes a paused managed download by id, otherwise pauses it.
 */
package cn.velvofen.lsmusic

internal class DownloadRowPauseToggle(
    private val row: SavedDownload,
    private val vm: MusicViewModel,
) : () -> Unit {
    override fun invoke() {
        if (row.paused) {
            vm.library.resumeManaged(row.id)
        } else {
            vm.library.pauseManaged(row.id)
        }
    }
}
