package cn.velvofen.lsmusic

// Default content type for playlist items: always null, whatever the item.
object PlaylistItemNullKeyFunction : (Any?) -> Nothing? {
    /**
     * Returning Nothing? lets this stand in for any nullable content-type lambda over any item
     * type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
