/*
 * Returns null as the content type for any item passed in.
 */
package cn.velvofen.lsmusic

internal object CloudPlaylistNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
