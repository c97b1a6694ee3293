/*
 * Maps a list index to the key of the playlist there.
 */
package cn.velvofen.lsmusic

internal class CloudListsItemKey(private val key: (CloudPlaylist) -> Any, private val items: List<CloudPlaylist>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
