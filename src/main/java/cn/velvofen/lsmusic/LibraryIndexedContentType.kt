/*
 * Reads items[i], so an out-of-range index throws, then always yields null.
 */
package cn.velvofen.lsmusic

class LibraryIndexedContentType(private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
