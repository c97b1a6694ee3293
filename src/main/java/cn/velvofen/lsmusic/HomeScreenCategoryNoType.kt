package cn.velvofen.lsmusic

/**
 * Gives every category item a null content type, whatever the item is.
 */
object HomeScreenCategoryNoType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
