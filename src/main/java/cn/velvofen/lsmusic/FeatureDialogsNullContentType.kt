/*
 * Content-type function that gives null for every item passed in.
 */
package cn.velvofen.lsmusic

internal object FeatureDialogsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
