/*
 * Maps a list index to the song's content type via the supplied function.
 */
package cn.velvofen.lsmusic

class LibraryItemContentType(private val contentType: (Song) -> Any?, private val items: List<Song>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
