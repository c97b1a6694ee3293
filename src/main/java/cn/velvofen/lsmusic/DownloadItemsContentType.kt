/*
 * Turns a list index into the content type of that item.
 */
package cn.velvofen.lsmusic

private class DownloadItemsContentType<out T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
