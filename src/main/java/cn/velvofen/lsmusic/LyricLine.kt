/*
 * Pairs a lyric line's text with its time value.
 */
package cn.velvofen.lsmusic

data class LyricLine(val time: Long, val text: String)
