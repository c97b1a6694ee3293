/*
 * Turns a per-playlist key lambda into an index-based lookup over items.
 */
package cn.velvofen.lsmusic

class PlaylistItemKeyFunction(
    private val key: (CloudPlaylist) -> Any,
    private val items: List<CloudPlaylist>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
