/*
 * Callable that opens the held cloud playlist through the view model.
 */
package cn.velvofen.lsmusic

internal class OpenCloudPlaylistAction(private val vm: MusicViewModel, private val playlist: CloudPlaylist) : () -> Unit {
    override fun invoke() {
        vm.openPlaylist(playlist)
    }
}
