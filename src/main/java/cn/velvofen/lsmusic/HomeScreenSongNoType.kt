/*
 * Returns null for every item, so no content type is given.
 */
package cn.velvofen.lsmusic

object HomeScreenSongNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
