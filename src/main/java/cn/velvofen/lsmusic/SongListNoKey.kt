/*
 * Takes any item, including null, and returns null for every input.
 */
package cn.velvofen.lsmusic

internal object SongListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
