/*
 * Converts a list index into the content type of the song at that index.
 */
package cn.velvofen.lsmusic

private class HomeSongListContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
