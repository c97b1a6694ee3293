/*
 * Maps a lazy list index to the key of the item there.
 */
package cn.velvofen.lsmusic

class HomeScreenCategoryKey(
    private val key: (Any?) -> Any?, private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
