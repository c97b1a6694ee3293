/*
 * Maps a list index to the key the supplied lambda gives that song.
 */
package cn.velvofen.lsmusic

class SongItemKeyFunction(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
