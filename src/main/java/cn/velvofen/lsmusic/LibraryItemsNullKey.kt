/*
 * A per-item lambda that ignores its argument and always returns null.
 */
package cn.velvofen.lsmusic

private object LibraryItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
