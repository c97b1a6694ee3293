/*
 * Maps a list index to the key computed from that item.
 */
package cn.velvofen.lsmusic

private class DownloadItemsKey<out T : Any>(
    private val key: ((T) -> Any),
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
