package cn.velvofen.lsmusic

class LSMusicAppIndexedType(
    private val items: List<*>,
) : (Int) -> Any? {
    // The item is still read, but no content type is given
    override fun invoke(p1: Int): Any? {
        // An out-of-range p1 throws here, before null can be returned.
        items[p1]
        return null
    }
}
