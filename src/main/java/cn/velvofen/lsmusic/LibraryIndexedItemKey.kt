/*
 * Adapts a key function taking index and song to an index-only lookup.
 */
package cn.velvofen.lsmusic

class LibraryIndexedItemKey(private val key: (Int, Song) -> Any, private val items: List<Song>) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
