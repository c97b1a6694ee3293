/*
 * Content-type function that returns null for every item, so all items share one type.
 */
package cn.velvofen.lsmusic

object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
