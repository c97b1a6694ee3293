/*
 * Adapts a per-playlist content-type function into an index-based lookup over the list.
 */
package cn.velvofen.lsmusic

internal class CloudListsItemContentType(
    private val contentType: (CloudPlaylist) -> Any?,
    private val items: List<CloudPlaylist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
