/*
 * Maps a list index to a key computed from both the index and its item.
 */
package cn.velvofen.lsmusic

class LSMusicAppIndexedKey(
    private val key: (Int, Any?) -> Any?, private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
