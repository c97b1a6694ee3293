/*
 * Turns a per-item key lambda into an index-based one by reading the item at that index from the
 * list.
 */
package cn.velvofen.lsmusic

private class SearchItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
