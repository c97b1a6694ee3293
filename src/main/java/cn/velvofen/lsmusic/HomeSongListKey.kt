/*
 * Converts a list index into the key of that song.
 */
package cn.velvofen.lsmusic

private class HomeSongListKey(
    private val key: (Song) -> Any,
    private val items: List<Song>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
