/*
 * Maps a list index to the key of the song there.
 */
package cn.velvofen.lsmusic

internal class CloudPlaylistItemKey(private val key: (Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
