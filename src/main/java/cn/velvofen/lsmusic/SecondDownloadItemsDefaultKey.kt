package cn.velvofen.lsmusic

/** Yields null for every item. */
private object SecondDownloadItemsDefaultKey : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it fits any nullable key or content-type slot.
     */
    override fun invoke(value: Any?): Nothing? = null
}
