/*
 * Content-type function that ignores its item and always returns null.
 */
package cn.velvofen.lsmusic

object HomeScreenCategoryNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
