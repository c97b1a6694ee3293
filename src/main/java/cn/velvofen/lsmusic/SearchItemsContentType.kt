/*
 * Adapts a per-item content-type lambda into an index-based one by reading the item at that index
 * from the list.
 */
package cn.velvofen.lsmusic

private class SearchItemsContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int) = contentType(items[index])
}
