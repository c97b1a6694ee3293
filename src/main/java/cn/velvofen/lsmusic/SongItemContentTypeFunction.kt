/*
 * Maps a list index to the content type of the song at that position.
 */
package cn.velvofen.lsmusic

class SongItemContentTypeFunction(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
