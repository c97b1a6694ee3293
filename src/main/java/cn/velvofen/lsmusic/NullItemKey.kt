/*
 * Function that ignores its argument and always returns null.
 */
package cn.velvofen.lsmusic

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
