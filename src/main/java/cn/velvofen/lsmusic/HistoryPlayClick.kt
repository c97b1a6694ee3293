/*
 * Click handler that plays the song stored in a history row.
 */
package cn.velvofen.lsmusic

class HistoryPlayClick(private val vm: MusicViewModel, private val row: HistoryItem) : () -> Unit {
    override fun invoke() {
        vm.play(row.song)
    }
}
