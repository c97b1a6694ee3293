/*
 * No-argument callback that plays its song and passes the offlineKids list alongside it.
 */
package cn.velvofen.lsmusic

internal class HomeOfflineKidsPlayAction(
    private val vm: MusicViewModel,
    private val song: Song,
    private val offlineKids: List<Song>,
) : () -> Unit {
    override fun invoke() {
        vm.play(song, offlineKids)
    }
}
