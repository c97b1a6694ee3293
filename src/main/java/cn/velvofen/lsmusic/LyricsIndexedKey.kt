/*
 * Adapts an (index, item) key lambda to take only an index, passing along the item read from the
 * list at that index.
 */
package cn.velvofen.lsmusic

private class LyricsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<LyricLine>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
