/*
 * Turns an index into the non-null key that key computes for the song at that position in items.
 */
package cn.velvofen.lsmusic

internal class SearchKey(private val key: (Song) -> Any, private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
