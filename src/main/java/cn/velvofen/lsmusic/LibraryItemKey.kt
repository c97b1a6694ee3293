/*
 * Maps a list index to a key derived from the song there.
 */
package cn.velvofen.lsmusic

class LibraryItemKey(private val key: (Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
