package cn.velvofen.lsmusic

// Touches the item (bounds check) but gives no content type
private class LyricsIndexedNullKey(private val items: List<LyricLine>) : (Int) -> Nothing? {
    /**
     * Out-of-range positions still throw before null is returned.
     */
    override fun invoke(index: Int) = items[index].let { null }
}
