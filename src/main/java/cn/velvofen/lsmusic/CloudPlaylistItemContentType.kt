/*
 * Maps an index to the content type of the song there.
 */
package cn.velvofen.lsmusic

internal class CloudPlaylistItemContentType(
    private val contentType: (Song) -> Any?,
    private val items: List<Song>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
