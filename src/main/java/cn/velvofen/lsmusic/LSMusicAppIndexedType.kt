package cn.velvofen.lsmusic

class LSMusicAppIndexedType(
    private val items: List<*>,
) : (Int) -> Any? {
    // The item is still read, but no content type is given
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here, before null can be returned.
        items[index]
        return null
    }
}
