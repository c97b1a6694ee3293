package cn.velvofen.lsmusic

// Touches the item (bounds check) but gives no content type
private class LyricsIndexedNullKey(private val items: List<LyricLine>) : (Int) -> Nothing? {
    /**
     * Out-of-range positions still throw before null is returned.
     */
    override fun invoke(p1: Int) = items[p1].let { null }
}
