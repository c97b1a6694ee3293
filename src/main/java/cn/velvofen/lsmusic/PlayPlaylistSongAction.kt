/*
 * Plays the held song, reading playlistSongs at call time rather than at construction.
 */
package cn.velvofen.lsmusic

internal class PlayPlaylistSongAction(private val vm: MusicViewModel, private val song: Song) : () -> Unit {
    override fun invoke() {
        vm.play(song, vm.playlistSongs)
    }
}
