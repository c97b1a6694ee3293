/*
 * Callable that asks the view model to add the songs to the playlist.
 */
package cn.velvofen.lsmusic

internal class AddToPlaylistAction(private val vm: MusicViewModel, private val playlist: CloudPlaylist, private val songs: List<Song>) : () -> Unit {
    override fun invoke() {
        vm.addToPlaylist(playlist, songs)
    }
}
