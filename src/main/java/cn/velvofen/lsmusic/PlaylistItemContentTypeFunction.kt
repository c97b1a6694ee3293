/*
 * Adapts a per-playlist content-type lambda into an index-based one by looking up items[index].
 */
package cn.velvofen.lsmusic

class PlaylistItemContentTypeFunction(
    private val contentType: (CloudPlaylist) -> Any?,
    private val items: List<CloudPlaylist>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
