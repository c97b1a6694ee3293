/*
 * Holds a page number, an optional next page, and two flags.
 */
package cn.velvofen.lsmusic

data class SearchPage(val page: Int, val nextPage: Int?, val incomplete: Boolean = false, val capped: Boolean = false)
